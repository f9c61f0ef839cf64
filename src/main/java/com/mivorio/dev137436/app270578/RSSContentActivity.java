/*
 * Base detail screen that pages through the items of one channel. onCreate reads the extras the
 * list screen sends, sets the toolbar title, and takes the pager and its adapter from the subclass
 * before starting cursor loader 1; the first finished load turns to the tapped position. The
 * options menu inflates the subclass's resource and adds a share item that sends the current
 * page's title and link.
 */
package com.mivorio.dev137436.app270578;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

	String feedTitle = "";
	boolean openLinkInApp = false;
	int currentPosition = -1;
	protected ViewPager viewPager;
	protected ContentPagerAdapter pagerAdapter;
	/**
	 * 0 when there are no extras and -1 when the extras lack CHANNELID; it selects the rows for
	 * loader 1.
	 */
	private long channelId = 0;
	/**
	 * Position to open after the first load; -1 means none, and onLoadFinished resets it to -1
	 * once used.
	 */
	private int startPosition = -1;
	private boolean onlyShowFeedItems = false;
	private Intent upIntent;
	private boolean suppressAdMob;
	private boolean suppressAds;

	// first non-empty of content, description and summary
	protected static String getItemContent(Cursor cursor) {
		// Never returns null: a null summary after empty content and description becomes "".
		String html = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if ((html == null) || html.equals(""))
			html = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		if ((html == null) || html.equals("")) {
			html = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			if (html == null)
				html = "";
		}
		return html;
	}

	protected abstract ContentPagerAdapter createPagerAdapter();

	protected abstract ViewPager createViewPager();

	@Override
	public final void onPageSelected(int position) {

	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public final void onPageScrollStateChanged(int state) {

	}

	protected abstract int getMenuResource();

	@Override
	protected String getActivityTitleForAnalytics() {
		return feedTitle;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras the defaults stay: no start position, channelId 0 and an empty title;
		// with extras, missing keys give position 0 and channelId -1.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			startPosition = b.getInt("POSITION", 0);
			channelId = b.getLong("CHANNELID", -1L);
			feedTitle = b.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = b.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdMob = b.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = b.getBoolean("SUPPRESS_ADS", false);
			upIntent = b.getParcelable("UP_INTENT");
			onlyShowFeedItems = b.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}
		if (feedTitle == null)
			feedTitle = "";
		setToolbarTitle(feedTitle);
		viewPager = createViewPager();
		// Keeps two pages on either side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		pagerAdapter = createPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// The loader starts after the adapter is set, so onLoadFinished can hand its cursor to
		// pagerAdapter.
		getSupportLoaderManager().initLoader(1, null, this);
		if (!suppressAds)
			ActivityHelper.setupAds(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri queryUri;
		SharedPreferences refreshPrefs;
		String selection;
		String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
		String[] selectionArgs;
		queryUri = FeedContract.Items.CONTENT_URI;
		selection = "channel_id = ?";
		selectionArgs = new String[]{Long.toString(channelId)};
		if (onlyShowFeedItems) {
			// only items updated since the last refresh of this channel
			refreshPrefs = getSharedPreferences("com.mivorio.dev137436.app270578.RssRefreshDates", android.content.Context.MODE_PRIVATE);
			if (refreshPrefs != null) {
				String refreshDate = refreshPrefs.getString(Long.toString(channelId), null);
				if (refreshDate != null) {
					// Example: channel 7 with stored date D gives "channel_id = ? AND last_update
					// >= ?" with arguments 7 and D; with no stored date, every item of the channel
					// is shown.
					selection += " AND last_update >= ?";
					selectionArgs = new String[]{Long.toString(channelId), refreshDate};
				}
			}
		}
		return new CursorLoader(this, queryUri, projection, selection, selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(getMenuResource(), menu);
		// Added in code after the subclass menu, under R.id.share, so onOptionsItemSelected
		// handles it here.
		MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		switch (loader.getId()) {
			case 1:
				if (pagerAdapter != null) {
					pagerAdapter.changeCursor(cursor);
				}
				// Only the first load opens the tapped item; a reload (RssService writing) keeps
				// the page shown.
				if ((viewPager != null) && (startPosition >= 0)) {
					viewPager.setCurrentItem(startPosition, false);
					startPosition = -1;
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Clears the adapter's cursor when the loader's data goes away.
		pagerAdapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (upIntent != null) {
					ActivityLauncher.launch(this, upIntent);
					return true;
				}
				// without an up intent the base class closes the screen
				break;
			case R.id.share:
				Intent intent = null;
				// Moves the cursor to the shown page and sends "title: link", or the link alone
				// for an empty title, straight to ACTION_SEND without a chooser; a missing or
				// empty cursor sends nothing, but the item still counts as handled.
				int position = viewPager.getCurrentItem();
				Cursor cursor = pagerAdapter.getCursor();
				if ((position >= 0) && (cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToPosition(position);
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					if (!title.equals(""))
						title += ": ";
					intent.putExtra(Intent.EXTRA_TEXT, title + link);
				}
				if (intent != null)
					startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
