/*
 * Supplies the classic detail screen for RSSContentActivity: a WebViewPager whose pages are
 * RSSContentFragment instances built from each item row, and a menu that offers refresh only for
 * links opened in the app.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

	public RSSClassicContentActivity() {

	}

	@Override
	protected final ContentPagerAdapter createPagerAdapter() {
		return new ClassicPagerAdapter(this, getSupportFragmentManager());
	}

	public final class ClassicPagerAdapter extends ContentPagerAdapter {

		public ClassicPagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		/**
		 * Builds one page from the current cursor row: the body comes from getItemContent, and the
		 * date is shown relative to now, staying "" when pubdate is null, empty or unparseable.
		 */
		@Override
		public final Fragment createFragment(Cursor cursor) {
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String html = getItemContent(cursor);
			String friendlyDate = "";
			String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			if ((pubDate != null) && !pubDate.equals("")) {
				Date date = DateParser.parse(pubDate);
				Date now = new Date();
				if (date != null)
					friendlyDate = DateParser.formatRelative(date, now);
			}
			// openLinkInApp comes from the OPEN_LINK_IN_APP extra read by RSSContentActivity.
			return RSSContentFragment.newInstance(title, link, html, friendlyDate, openLinkInApp);
		}
	}

	@Override
	protected final ViewPager createViewPager() {
		// The view with ID pager is cast to WebViewPager, so the layout set in setContentView has
		// to provide that type there.
		return (WebViewPager) findViewById(R.id.pager);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

	/**
	 * The refresh menu appears only when links open in the app and the current item has a link.
	 * Before the cursor loads, or when it has no row at the current item, link stays "", so the
	 * no-refresh menu is used.
	 */
	@Override
	protected final int getMenuResource() {
		String link = "";
		Cursor cursor = pagerAdapter.getCursor();
		if ((cursor != null) && (viewPager != null) && cursor.moveToPosition(viewPager.getCurrentItem())) {
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		}
		// Example: openLinkInApp true with link L gives the full menu; an empty link or
		// openLinkInApp false gives the no-refresh one.
		return openLinkInApp && !link.equals("") ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}
}
