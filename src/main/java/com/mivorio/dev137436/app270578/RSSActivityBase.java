/*
 * Lists the items of one feed channel and keeps them fresh through RssService. onCreate takes the
 * feed URL from the subclass, registers a receiver for feed-start broadcasts and runs refreshFeed,
 * which resolves channelId. Only then does it start cursor loader 1 over that channel's items,
 * whose results go to the adapter. refreshFeed registers a response receiver, clears the channel's
 * last_update and starts the service; on a finish broadcast for the same URL, that receiver stops
 * the spinner, unregisters itself and stores the current time as last_update, which throttles
 * later automatic refreshes. onPause drops both receivers and stops the service, and onResume
 * registers the start receiver and refreshes again.
 */
package com.mivorio.dev137436.app270578;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks, FeedAdapter.OnItemClickListener, FeedAdapter.OnItemShareListener {

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	protected FeedAdapter adapter;

	/**
	 * Set in onCreate from ColorHelper.getModuleIndex and used to build the title passed to the
	 * detail screen.
	 */
	int moduleIndex = -1;
	/**
	 * Row ID of this feed's channel; it stays -1 until refreshFeed finds the channel row, and both
	 * the item query and the last_update writes select on it.
	 */
	private long channelId = -1;
	private int scrollState = 0;
	private int fetchState = 0;
	private int loadState = 0;
	private boolean refreshPending;
	private int errorCount = 0;
	/**
	 * Null until onCreateOptionsMenu runs, which is why startRefreshAnim can defer through
	 * refreshPending.
	 */
	private MenuItem refreshItem;
	private RSSStartReceiver startReceiver;
	/**
	 * Non-null while a refresh started by refreshFeed waits for its finish broadcast; refreshFeed
	 * starts nothing while it is set.
	 */
	private RSSResponseReceiver responseReceiver;

	/**
	 * Set by onCreate, and both receivers compare broadcast URLs against it.
	 */
	private String feedUrl;

	/**
	 * The null check keeps onCreate and onResume from registering a second receiver; onPause nulls
	 * the field so the next onResume registers again.
	 */
	private void registerStartReceiver() {
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	public RSSActivityBase() {

	}

	protected abstract int getOpenMode();

	/**
	 * DETAIL_VIEW and IN_APP_BROWSER both open the subclass's detail activity with the extras
	 * RSSContentActivity reads in onCreate, differing only in OPEN_LINK_IN_APP; EXTERNAL_BROWSER
	 * hands the row's link to MarketLauncher. A negative position or a mode outside these three
	 * leaves intent null, so nothing opens.
	 */
	@Override
	public final void onItemClick(Cursor cursor, int position) {
		if (position >= 0) {
			Intent intent = null;
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			switch (getOpenMode()) {
				case OpenMode.DETAIL_VIEW:
					intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ColorHelper.getTitle(this, moduleIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                	intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                	intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83321);
                    break;
				case OpenMode.IN_APP_BROWSER:
					intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ColorHelper.getTitle(this, moduleIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                	intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                	intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83321);
                    break;
				case OpenMode.EXTERNAL_BROWSER:
					try {
						MarketLauncher.openUrl(this, link);
					}
					catch (ActivityNotFoundException e) {
						// When no app can handle the link, a short toast is shown instead of
						// letting the exception end the activity.
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
					break;
			}
			if (intent != null) {
				try {
					ActivityLauncher.launch(this, intent);
				}
				catch (ActivityNotFoundException e) {
					// failed to start detail activity
				}
			}
		}
	}

	/**
	 * Does nothing while a refresh is in flight or when the feed URL is null or empty. The insert
	 * yields the channel's URI, whose ID becomes channelId, and the row's last_update decides
	 * whether an automatic refresh is due; a manual one (isManual true) skips that check and the
	 * showLoading call.
	 */
	public final void refreshFeed(boolean isManual) {
		if ((responseReceiver == null) && (feedUrl != null) && !feedUrl.equals("")) {
			ContentResolver contentResolver = getContentResolver();
			ContentValues initialValues = new ContentValues();
			initialValues.put("title", feedUrl);
			initialValues.put("link", feedUrl);
			// Title and link are both set to the feed URL, and resultUri is queried back to read
			// that channel's row.
			Uri resultUri = contentResolver.insert(FeedContract.Channels.CONTENT_URI, initialValues);
			boolean startUpdate = false;
			String now = DateParser.formatNow();
			Cursor c = contentResolver.query(resultUri, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					startUpdate = true;
					channelId = ContentUris.parseId(resultUri);
					if (!isManual) {
						String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
						if ((lastUpdate != null) && !lastUpdate.equals("")) {
                            Date lastUpdateDate = DateParser.parse(lastUpdate);
							if (lastUpdateDate != null) {
								// skip automatic refreshes within 5 minutes of the last update
								Calendar minimumUpdateTime = Calendar.getInstance();
								minimumUpdateTime.setTime(lastUpdateDate);
								minimumUpdateTime.add(Calendar.MINUTE, 5);
								Date minimumUpdateDate = minimumUpdateTime.getTime();
								Date nowDate = DateParser.parse(now);
								// d stays -1, which means refresh, when either date fails to
								// parse. Example: a last update at 10:00 gives a minimum of 10:05;
								// at 10:03 d is positive and the refresh is skipped, at 10:05 d is
								// 0 and it is still skipped, and at 10:06 d is negative and it
								// runs.
								int d = -1;
								if ((minimumUpdateDate != null) && (nowDate != null))
									d = minimumUpdateDate.compareTo(nowDate);
								if (d >= 0)
									startUpdate = false;
							}
						}
					}
					c.close();
				}
			}
			// The empty last_update written below stays until the finish broadcast stores the
			// time, so a fetch cut off by onPause leaves it empty and the next automatic refresh
			// is not throttled.
			if (startUpdate) {
				if (!isManual)
					showLoading();
				// Registered before startService so the finish broadcast for this URL has a
				// receiver in place.
				IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new RSSResponseReceiver();
				registerReceiver(responseReceiver, filter);
				ContentValues values = new ContentValues();
				values.put("last_update", "");
				contentResolver.update(FeedContract.Channels.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
				Intent parseIntent = new Intent(RSSActivityBase.this, RssService.class);
				parseIntent.putExtra("URL", feedUrl);
				parseIntent.putExtra("CHANNEL_ID", channelId);
				parseIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
				parseIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
				startService(parseIntent);
			}
			else {
				unregisterResponse();
			}
		}
	}

	protected abstract String getFeedUrl();

	/**
	 * Shares the row as plain text through a chooser: title Weather with link L gives "Weather:
	 * L", and a null or empty title sends L alone.
	 */
	@Override
	public final void onItemShare(Cursor cursor, int position) {
		if (position >= 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String text = link;
			if ((title != null) && !title.equals(""))
				text = title + ": " + link;
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

	protected abstract boolean isMediaSupported();

	protected abstract FeedAdapter createAdapter();

	protected abstract String getAnalyticsType();

	protected abstract String getAnalyticsTitle();

	protected abstract void onFeedStopped();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getAnalyticsTitle();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return getAnalyticsType();
	}

	protected abstract void showLoading();

	protected abstract Class<?> getDetailActivityClass();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract Intent getUpIntent();

	/**
	 * A second call does nothing, because the field is nulled after unregistering; clearing it
	 * also lets refreshFeed start a new refresh.
	 */
	protected final void unregisterResponse() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	/**
	 * Called from both receivers when a fetch for this feed starts; the progress layout replaces
	 * the refresh item's icon.
	 */
	protected final void startRefreshAnim() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			refreshPending = false;
		}
		else {
			// the menu is not created yet, start once it is
			refreshPending = true;
		}
	}

	/**
	 * Clearing the action view restores the refresh icon, and refreshPending is cleared so a menu
	 * created later does not start a spinner for a fetch that has already ended.
	 */
	protected final void stopRefreshing() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		onFeedStopped();
		refreshPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		moduleIndex = ColorHelper.getModuleIndex(this);
        recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        adapter = createAdapter();
        if (adapter != null) {
	        recyclerView.setAdapter(adapter);
        }
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme())
        	onToolbarColorsFromTheme();
        feedUrl = getFeedUrl();
		registerStartReceiver();
		// Runs before initLoader because onCreateLoader builds its selection from channelId, which
		// refreshFeed sets from the channel row.
		refreshFeed(false);
		// Without a URL no loader starts, so the list stays empty.
		if ((feedUrl != null) && !feedUrl.equals(""))
			getSupportLoaderManager().initLoader(1, null, this);
		ActivityHelper.setupAds(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Selects every item of channelId in the given columns, with no sort order; the id argument is
	 * not read because only loader 1 is created.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri queryUri;
		String selection;
		String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
		String[] selectionArgs;
		queryUri = FeedContract.Items.CONTENT_URI;
		selection = "channel_id = ?";
		selectionArgs = new String[] {Long.toString(channelId)};
		return new CursorLoader(this, queryUri, projection, selection, selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Caches the refresh item for startRefreshAnim and stopRefreshing, then replays a spinner
		// requested before the menu existed.
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshPending)
			startRefreshAnim();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only loader 1 exists; its cursor replaces the adapter's, and onLoaderReset passes null so
	 * the adapter drops the old one.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		switch (loader.getId()) {
			case 1:
				adapter.changeCursor(cursor);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// A manual refresh bypasses the five-minute throttle but still does nothing while
			// another refresh is in flight.
			case R.id.refresh:
				refreshFeed(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Tears the refresh down: both receivers go, the spinner stops and RssService is stopped;
	 * onResume registers the start receiver and calls refreshFeed again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponse();
		stopRefreshing();
		stopService(new Intent(this, RssService.class));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        registerStartReceiver();
		refreshFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Tints the rows with the toolbar's primary color; the null check covers a createAdapter that
	 * returned null.
	 */
	@Override
	protected void onToolbarColorsReady(int primaryColor, int primaryColorDark) {
		if (adapter != null)
			adapter.setPrimaryColor(primaryColor);
	}

	// values returned by getOpenMode()
	public static final class OpenMode {

		public static final int DETAIL_VIEW = 1;
		public static final int IN_APP_BROWSER = 2;
		public static final int EXTERNAL_BROWSER = 3;
		private static final int[] VALUES = {DETAIL_VIEW, IN_APP_BROWSER, EXTERNAL_BROWSER};

		/**
		 * Returns a copy so callers cannot change the shared VALUES array.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		protected OpenMode() {
		}
	}

	/**
	 * Only starts the spinner, and only for broadcasts whose URL equals feedUrl; it stays
	 * registered from onCreate or onResume until onPause.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if ((url != null) && url.equals(feedUrl))
				startRefreshAnim();
		}
	}

	/**
	 * Registered by refreshFeed for the processed action. A FEED_STARTING action, or a STARTING
	 * extra of true for this URL, starts the spinner; any other broadcast for this URL ends the
	 * refresh, and broadcasts for other URLs are ignored.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			if (intent.getAction().equals("com.mivorio.dev137436.app270578.intent.action.FEED_STARTING")) {
				startRefreshAnim();
			}
			else if ((url != null) && url.equals(feedUrl)) {
				if (starting) {
					startRefreshAnim();
				}
				else {
					// Ending order: stop the spinner, unregister so refreshFeed may start again,
					// then store the current time in last_update, which the next automatic
					// refreshFeed compares against.
					stopRefreshing();
					unregisterResponse();
					String now = DateParser.formatNow();
					ContentResolver contentResolver = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", now);
					contentResolver.update(FeedContract.Channels.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
				}
			}
		}
	}
}
