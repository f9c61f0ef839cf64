package com.mivorio.dev137436.app270578;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Feeds as FeedProvider keeps them: channels (one per feed URL) and their items.
 */
public final class FeedContract {

	public static final String AUTHORITY = "com.mivorio.dev137436.app270578.feeds";

	private FeedContract() {
	}

	public static final class Channels implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
		public static final String TITLE = "title";

		private Channels() {
		}
	}

	public static final class Items implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
		public static final String CHANNEL_ID = "channel_id";
		public static final String TITLE = "title";
		public static final String SUMMARY = "summary";
		public static final String DESCRIPTION = "description";
		public static final String CONTENT = "content";
		public static final String LINK = "link";
		/** What identifies the item in its channel: its link, or its guid when it has no link. */
		public static final String GUID = "guid";
		/** The enclosure's URL. */
		public static final String MEDIA_LINK = "media_link";
		/** The date as the feed gives it. */
		public static final String PUBDATE = "pubdate";
		public static final String THUMB = "thumb";
		public static final String LAST_UPDATE = "last_update";

		private Items() {
		}
	}
}
