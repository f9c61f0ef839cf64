/*
 * Configures one RSS feed screen on top of RSSActivityBase by supplying the feed URL, title,
 * adapter, analytics labels, open mode and detail screen class. A swipe-to-refresh container, when
 * the layout has one, calls refreshFeed(true) on a pull, and the showLoading and onFeedStopped
 * hooks turn its spinner on and off.
 */
package com.mivorio.dev137436.app270578;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

public class Rss83321 extends RSSActivityBase
{
    // Class

    private static ItemBindingUtils itemBindingUtils;
    /**
     * Static, so one checker is shared by every instance.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Instance

    private SwipeRefreshLayout swipeRefresh;
    private boolean mediaSupported = true;

    /**
     * Returned by getOpenMode; detail view by default.
     */
    int openMode = RSSActivityBase.OpenMode.DETAIL_VIEW;

    @Override
    protected final int getOpenMode()
    {
        return openMode;
    }

    @Override
    protected final String getFeedUrl()
    {
        return getString(R.string.Rss83321_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported()
    {
        return mediaSupported;
    }

    @Override
    protected final FeedAdapter createAdapter()
    {
        // The activity is passed three times, along with the media flag and a 16:9 ratio string.
        return new FeedAdapter(this, this, this, mediaSupported, "16:9");
    }

    @Override
    protected final String getAnalyticsType()
    {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle()
    {
        return getString(R.string.Rss83321_activity_title);
    }

    @Override
    protected final void onFeedStopped()
    {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public ItemBindingProvider getItemBindingUtils()
    {
        // Created lazily on first use and then shared by every instance through the static field.
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtils();
        }

        return itemBindingUtils;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void showLoading()
    {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected final Class<?> getDetailActivityClass()
    {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected final Intent getUpIntent()
    {
        // The up intent targets this same class, and with CLEAR_TOP an existing instance in the
        // task is brought forward instead of a new one being stacked; HomeAsUp marks that launch.
        Intent intent = new Intent(this, Rss83321.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Rss83321_activity_title);

        // The null checks here and in the hooks let the screen work without the container, in
        // which case pull-to-refresh and the spinner are skipped.
        swipeRefresh = findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public final void onRefresh()
                {
                    refreshFeed(true);
                }
            });
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.rss_main);
    }

}
