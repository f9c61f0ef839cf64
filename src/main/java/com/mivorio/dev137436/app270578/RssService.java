package com.mivorio.dev137436.app270578;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one feed (extra URL) into the items of one channel (extra CHANNEL_ID). It broadcasts
 * FEED_STARTING first and FEED_PROCESSED with STARTING=false at the end, whatever happened.
 */
public class RssService extends IntentService {

	public static final String FEED_STARTING = "com.mivorio.dev137436.app270578.intent.action.FEED_STARTING";
	public static final String FEED_PROCESSED = "com.mivorio.dev137436.app270578.intent.action.FEED_PROCESSED";
	private static final String TAG = "RssService";

	public RssService() {
		super("RssService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		long channelId = intent.getLongExtra("CHANNEL_ID", -1L);
		sendBroadcast(new Intent(FEED_STARTING).putExtra("URL", url));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				Feed feed = Feed.parse(in);
				in.close();
				store(feed, channelId, intent.getBooleanExtra("MEDIA_SUPPORT", false));
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException | XmlPullParserException e) {
			Log.w(TAG, "cannot read " + url, e);
		}
		finally {
			sendBroadcast(new Intent(FEED_PROCESSED).putExtra("URL", url).putExtra("STARTING", false));
		}
	}

	/**
	 * Items are matched by (channel, guid), see FeedContract.Items.GUID: a known one is updated in
	 * place, a new one added.
	 */
	private void store(Feed feed, long channelId, boolean mediaSupport) {
		ContentResolver resolver = getContentResolver();
		String channel = Long.toString(channelId);
		if (feed.title != null) {
			ContentValues values = new ContentValues();
			values.put(FeedContract.Channels.TITLE, feed.title);
			resolver.update(FeedContract.Channels.CONTENT_URI, values, "_id = ?", new String[]{channel});
		}
		String now = DateParser.formatNow();
		// Last to first, so that the feed's first item, and a new one above the known ones, get the
		// highest _id (FeedProvider lists _id DESC).
		for (int i = feed.items.size() - 1; i >= 0; i--) {
			Feed.Item item = feed.items.get(i);
			String link = (item.link == null) ? "" : item.link;
			String guid = ((item.link == null) && (item.guid != null)) ? item.guid : link;
			ContentValues values = new ContentValues();
			values.put(FeedContract.Items.TITLE, (item.title == null) ? "" : item.title);
			values.put(FeedContract.Items.SUMMARY, item.summary);
			values.put(FeedContract.Items.DESCRIPTION, item.description);
			values.put(FeedContract.Items.CONTENT, item.content);
			values.put(FeedContract.Items.MEDIA_LINK, mediaSupport ? item.enclosure : null);
			values.put(FeedContract.Items.PUBDATE, item.pubDate);
			values.put(FeedContract.Items.THUMB, item.thumbnail);
			values.put(FeedContract.Items.LAST_UPDATE, now);
			if (resolver.update(FeedContract.Items.CONTENT_URI, values, "channel_id = ? AND guid = ?", new String[]{channel, guid}) == 0) {
				values.put(FeedContract.Items.CHANNEL_ID, channelId);
				values.put(FeedContract.Items.LINK, link);
				values.put(FeedContract.Items.GUID, guid);
				resolver.insert(FeedContract.Items.CONTENT_URI, values);
			}
		}
	}
}
