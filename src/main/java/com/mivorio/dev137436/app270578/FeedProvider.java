/*
 * Serves the channels and items tables through four URI forms: each table whole, or one row by id,
 * as mapped by MATCHER. Every operation finds the table with table and narrows by id with where
 * and args. After a change it notifies the table's content URI, which is also the URI queries
 * watch, so a write to any row refreshes every cursor on that table. Channel inserts first look
 * for an existing row with the same link.
 */
package com.mivorio.dev137436.app270578;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * FeedContract's channels and items in SQLite. Rows come back last inserted first (_id DESC), so
 * the list and the pager, which pass no sort order, count positions alike; as RssService inserts
 * a feed's items from its last to its first, they show newest first.
 */
public class FeedProvider extends ContentProvider {

	private static final int CHANNELS = 1;
	private static final int CHANNEL_ID = 2;
	private static final int ITEMS = 3;
	private static final int ITEM_ID = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
		MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL_ID);
		MATCHER.addURI(FeedContract.AUTHORITY, "items", ITEMS);
		MATCHER.addURI(FeedContract.AUTHORITY, "items/#", ITEM_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
			case CHANNELS:
			case CHANNEL_ID:
				return "channels";
			case ITEMS:
			case ITEM_ID:
				return "items";
		}
		// An unmatched URI throws IllegalArgumentException, so every public method rejects paths
		// outside the four forms.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static Uri tableUri(Uri uri) {
		return "channels".equals(table(uri)) ? FeedContract.Channels.CONTENT_URI : FeedContract.Items.CONTENT_URI;
	}

	private static boolean hasId(Uri uri) {
		int match = MATCHER.match(uri);
		return (match == CHANNEL_ID) || (match == ITEM_ID);
	}

	/**
	 * A URI that ends in an id narrows the selection to that row; the id goes first in the
	 * arguments (see args).
	 */
	private static String where(Uri uri, String selection) {
		if (!hasId(uri))
			return selection;
		// The caller's selection is put in parentheses so that an OR inside it cannot escape the
		// id condition.
		return (selection == null) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (!hasId(uri))
			return selectionArgs;
		// Example: items/7 with selection "channel_id = ?" and arguments {"3"} becomes "_id = ?
		// AND (channel_id = ?)" with {"7", "3"}. The id must stay first to match the placeholder
		// order that where builds.
		String[] all = new String[(selectionArgs == null) ? 1 : selectionArgs.length + 1];
		all[0] = uri.getLastPathSegment();
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sortOrder == null)
			sortOrder = "_id DESC";
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		// Watching the table URI, not the row URI, lets a change to any row of the table reach
		// this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
		return cursor;
	}

	/**
	 * A channel whose link is already stored is not inserted again: its existing URI comes back.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = table(uri);
		if (table.equals("channels")) {
			Cursor c = db.query(table, new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")}, null, null, null);
			try {
				// A link that is already stored returns its row's URI early, with no notification,
				// since nothing was written.
				if (c.moveToFirst())
					return ContentUris.withAppendedId(FeedContract.Channels.CONTENT_URI, c.getLong(0));
			}
			finally {
				c.close();
			}
		}
		// For items, UNIQUE (channel_id, guid) makes insertOrThrow throw SQLiteConstraintException
		// when a guid repeats within one channel.
		long id = db.insertOrThrow(table, null, values);
		getContext().getContentResolver().notifyChange(tableUri(uri), null);
		return ContentUris.withAppendedId(tableUri(uri), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
		// Watchers are notified only when rows actually changed, so a write that matches nothing
		// triggers no reload.
		if (count > 0)
			getContext().getContentResolver().notifyChange(tableUri(uri), null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		if (count > 0)
			getContext().getContentResolver().notifyChange(tableUri(uri), null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// SQLiteOpenHelper runs onCreate only when feeds.db does not yet exist, so edits to
			// the CREATE statements do not reach a database already at version 1.
			super(context, "feeds.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// link is UNIQUE, so one feed URL cannot be stored as two channels; this backs the
			// lookup in insert.
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT, guid TEXT, UNIQUE (channel_id, guid))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
