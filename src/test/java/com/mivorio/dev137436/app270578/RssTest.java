/*
 * Exercises the news reader end to end under Robolectric: the list screen, the fetch service that
 * fills the feed provider, the pager screen that shows items, and the date parser. Tests open the
 * list from the home intent and run the fetch the list started themselves, on the test thread
 * against StubServer. They then poll the main looper until the background loaders deliver the
 * expected rows. Pager tests reuse the intent the list builds when a row is tapped, sometimes
 * edited, to reach edge cases. Static helpers are shared so each test can start from a loaded
 * list.
 */
package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * Title of the first item in the default feed, checked by both the list and the share text.
     */
    static final String HARBOUR = "Harbour reopens after storm";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Home -> News: the list screen, created from the home's intent. */
    static ActivityController<Rss83321> openList() throws Exception {
        Intent intent = HomeActivityTest.open(HomeActivityTest.startApp(), "News");
        return Robolectric.buildActivity(Rss83321.class, intent).setup();
    }

    /**
     * The host's part: runs the RssService the screen started, against the stand-in server. Its
     * broadcasts wait on the main looper, as they would while the service's own thread works.
     */
    static void runStartedService() throws Exception {
        // The fetch the list screen started on create/resume; without one, the screen chose not to
        // fetch.
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("no fetch started", started);
        stubserver.StubServer.start();
        // onHandleIntent is called directly, so the fetch and provider writes finish before this
        // returns, while the broadcasts wait on the main looper.
        Robolectric.buildIntentService(RssService.class, started).create().get().onHandleIntent(started);
    }

    /** Idles the main looper until count gives n (the loaders query in the background). */
    static void waitFor(IntSupplier count, int n) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds; the sleep lets loader threads finish
        // their queries between idles.
        for (int i = 0; i < 500 && count.getAsInt() != n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle, then an assert that reports the count actually reached if the wait ran out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, count.getAsInt());
    }

    static RecyclerView loadedList(Rss83321 list) throws Exception {
        runStartedService();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // The default feed holds three items.
        waitFor(recycler.getAdapter()::getItemCount, 3);
        return recycler;
    }

    static View row(RecyclerView recycler, int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheFeedsItems() throws Exception {
        Rss83321 list = openList().get();
        RecyclerView recycler = loadedList(list);
        View first = row(recycler, 0);
        assertEquals(HARBOUR, text(first, R.id.title));
        assertFalse(text(first, R.id.date).isEmpty());
        assertEquals("The harbour is open again.", text(first, R.id.summary));
        ImageView thumb = first.findViewById(R.id.thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // Thumbnail height is 9/16 of the list's width, multiplied first so the integer division
        // floors once, e.g. width 1600 gives 900, width 100 gives 56.
        assertEquals(recycler.getWidth() * 9 / 16, thumb.getLayoutParams().height);
        // Glide keeps its Request as the view's tag, so the tag shows an image load was started
        // for this row.
        assertTrue(thumb.getTag() instanceof com.bumptech.glide.request.Request);
        View second = row(recycler, 1);
        assertEquals("Open until 9 pm on weekdays.", text(second, R.id.summary));
        // The second item has no image, so its thumbnail is removed from layout.
        assertEquals(View.GONE, second.findViewById(R.id.thumb).getVisibility());
    }

    @Test
    public void swipeAndMenuFetchAgainWithTheAnimationRunningMeanwhile() throws Exception {
        Rss83321 list = openList().get();
        loadedList(list);
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_container);
        // Calls the swipe layout's private listener, as a finished swipe would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        runStartedService();
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task at a time, up to 20, to stop after FEED_STARTING shows the animation and
        // before FEED_PROCESSED removes it; idle() would run both.
        for (int i = 0; i < 20 && refresh.getActionView() == null; i++) {
            looper.runOneTask();
        }
        assertNotNull("no animation on FEED_STARTING", refresh.getActionView());
        looper.idle();
        assertNull("animation still on after FEED_PROCESSED", refresh.getActionView());
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    /** Stamps the channel's last update, early in a second, so that the screen's "now" falls in the same second. */
    static void lastUpdateAgo(int seconds) throws InterruptedException {
        // Waits for the first 300 ms of a second: the stamp keeps whole seconds only, so the
        // screen's later "now" falls in the same second and the elapsed time is exactly the given
        // number of seconds.
        while (new Date().getTime() % 1000 > 300) {
            Thread.sleep(10);
        }
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        // The long multiply keeps the millisecond offset in long arithmetic; the format drops the
        // milliseconds.
        values.put("last_update", stamp.format(new Date(new Date().getTime() - seconds * 1000L)));
        // No selection, so every channel row gets the stamp.
        app().getContentResolver().update(FeedContract.Channels.CONTENT_URI, values, null, null);
    }

    @Test
    public void automaticRefreshIsSkippedWithinFiveMinutesOfTheLastUpdate() throws Exception {
        ActivityController<Rss83321> list = openList();
        loadedList(list.get());
        // Exactly 300 s ago must not refetch; 301 s ago must, so the limit is strictly more than
        // five minutes.
        lastUpdateAgo(5 * 60);
        // Pausing and resuming reruns the screen's resume-time check for a refresh.
        list.pause().resume();
        assertNull(shadowOf(app()).getNextStartedService());
        lastUpdateAgo(5 * 60 + 1);
        list.pause().resume();
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void rowSharesTitleAndLink() throws Exception {
        Rss83321 list = openList().get();
        row(loadedList(list), 0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Shared text is the title, a colon and space, then the item's link.
        assertEquals(HARBOUR + ": http://localhost:8765/news/harbour.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Taps row 1 of a loaded list; returns the intent with which it starts the pager screen. */
    static Intent tapItem() throws Exception {
        Rss83321 list = openList().get();
        row(loadedList(list), 1).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    /** Taps row 1 of a loaded list; returns the pager screen it starts, with its pages loaded. */
    static RSSClassicContentActivity openItem(boolean linksInApp) throws Exception {
        Intent open = tapItem();
        if (linksInApp) {
            // as the in-app browser mode sends it
            open.putExtra("OPEN_LINK_IN_APP", true);
        }
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        // All three items become pages once the pager's loader returns.
        waitFor(((WebViewPager) detail.findViewById(R.id.pager)).getAdapter()::getCount, 3);
        return detail;
    }

    static View page(RSSClassicContentActivity detail, int position) {
        WebViewPager pager = detail.findViewById(R.id.pager);
        // instantiateItem returns the page fragment for that position, whose view holds the page.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void itemOpensInThePagerThatSwipesSharesAndGoesUp() throws Exception {
        RSSClassicContentActivity detail = openItem(false);
        WebViewPager pager = detail.findViewById(R.id.pager);
        // The pager opens on the tapped row, index 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("News", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        View page = page(detail, 1);
        assertEquals("Library extends its hours", text(page, R.id.title));
        assertFalse(text(page, R.id.date).isEmpty());
        ExtendedWebView web = page.findViewById(R.id.webview);
        // The item's content is loaded with its link as base URL, so relative links in it resolve
        // against the article.
        assertEquals("http://localhost:8765/news/library.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>Open until <i>9 pm</i> on weekdays.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        pager.beginFakeDrag();
        // Dragging left by 70% of the width passes the settle threshold toward page 2; the
        // one-second idle lets the settle animation end.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());
        ContentPagerAdapter pages = (ContentPagerAdapter) pager.getAdapter();
        Cursor before = pages.getCursor();
        ContentValues stamp = new ContentValues();
        stamp.put("last_update", DateParser.formatNow());
        // Touching every item row makes the pager's cursor reload.
        app().getContentResolver().update(FeedContract.Items.CONTENT_URI, stamp, null, null);
        // Waits until the adapter holds a cursor other than the one read before the update.
        waitFor(() -> pages.getCursor() == before ? 0 : 1, 1);
        assertEquals("a reload moved the pager", 2, pager.getCurrentItem());

        assertTrue(shadowOf(detail).clickMenuItem(R.id.share));
        // The share action uses the page now shown, the item at position 2.
        assertEquals("Market day moves to Saturday: http://localhost:8765/news/market.html",
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(detail).clickMenuItem(android.R.id.home));
        // Up starts the list screen from the intent the list supplied.
        assertEquals(Rss83321.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withLinksInTheAppThePageIsTheLinkAndRefreshReloadsIt() throws Exception {
        RSSClassicContentActivity detail = openItem(true);
        ExtendedWebView web = page(detail, 1).findViewById(R.id.webview);
        assertEquals("http://localhost:8765/news/library.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(detail).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    /** A nested-scrolling parent around a page's web view: it records the scroll it is told of, and takes what it is offered first by moving the view. */
    static class ScrollingParent extends android.widget.FrameLayout implements android.support.v4.view.NestedScrollingParent {
        /**
         * When set, the parent consumes each pre-scroll itself.
         */
        boolean takeFirst;
        /**
         * The consumed vertical distance from the last onNestedScroll call.
         */
        int dyConsumed;

        ScrollingParent(android.content.Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepting every nested scroll is what makes the web view send the pre- and
            // post-scroll calls.
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            if (takeFirst) {
                // Moves the web view by -dy and reports dy as consumed, so the web view has
                // nothing left to scroll.
                target.offsetTopAndBottom(-dy);
                consumed[1] = dy;
            }
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            this.dyConsumed = dyConsumed;
        }
    }

    static android.view.MotionEvent touch(ExtendedWebView web, int action, int y) {
        // Down and event time 0, x 10, no meta state; the event is returned so the test can read
        // its y after the view handled it.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, 10, y, 0);
        web.onTouchEvent(event);
        return event;
    }

    @Test
    public void pageWebViewTellsItsParentTheScrollItMadeAndLeavesTheCallersEvents() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ScrollingParent parent = new ScrollingParent(activity);
        ExtendedWebView web = new ExtendedWebView(activity);
        parent.addView(web);
        activity.setContentView(parent);
        // Starts 50 px down; a finger moving from y 100 to 90 gives dy 10, scrolling the content
        // to 60.
        web.scrollTo(0, 50);
        touch(web, android.view.MotionEvent.ACTION_DOWN, 100);
        touch(web, android.view.MotionEvent.ACTION_MOVE, 90);
        assertEquals("scrolled from 50 to 60", 10, parent.dyConsumed);

        parent.takeFirst = true;
        touch(web, android.view.MotionEvent.ACTION_DOWN, 100);
        touch(web, android.view.MotionEvent.ACTION_MOVE, 80);
        // After the parent moved the view, the caller's event must still read y 70, so the view
        // must leave no offset on it; the same holds for ACTION_UP.
        assertEquals(70f, touch(web, android.view.MotionEvent.ACTION_MOVE, 70).getY(), 0f);
        assertEquals(70f, touch(web, android.view.MotionEvent.ACTION_UP, 70).getY(), 0f);
    }

    @Test
    public void upWithoutAnUpIntentClosesThePager() throws Exception {
        Intent open = tapItem();
        // With no up intent, Up must finish the pager instead of starting a screen.
        open.removeExtra("UP_INTENT");
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        waitFor(((WebViewPager) detail.findViewById(R.id.pager)).getAdapter()::getCount, 3);
        assertTrue(shadowOf(detail).clickMenuItem(android.R.id.home));
        assertTrue(detail.isFinishing());
        assertNull("Up shared the item", shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aChannelWithNoItemsTurnsAndSharesNothing() throws Exception {
        Intent open = tapItem();
        // no items are stored under the next channel id
        open.putExtra("CHANNELID", open.getLongExtra("CHANNELID", 0) + 1);
        ActivityController<RSSClassicContentActivity> controller = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup();
        // Waits for the loader to deliver a cursor, here an empty one, before the recreate.
        waitFor(() -> controller.get().pagerAdapter.getCursor() == null ? 0 : 1, 1);
        // the device turns: the screen comes back with the loaded cursor and builds its menu from it
        RSSClassicContentActivity detail = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Share is still handled, but with no item it starts nothing.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.share));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** Has the fetch the screen started read the stand-in's file instead, as if its feed now read so. */
    static Intent feedNowReads(String file) {
        // peekNextStartedService leaves the intent queued, so the changed URL is what the next run
        // of the fetch reads.
        return shadowOf(app()).peekNextStartedService().putExtra("URL", "http://localhost:8765/" + file);
    }

    @Test
    public void itemsWithoutALinkAreEachARowKnownByTheirGuid() throws Exception {
        Rss83321 list = openList().get();
        Intent fetch = feedNowReads("rss83321_sparse.xml");
        loadedList(list);
        // Runs the same fetch a second time; still three rows means items without a link are
        // matched by guid, not added again.
        Robolectric.buildIntentService(RssService.class, fetch).create().get().onHandleIntent(fetch);
        Cursor items = app().getContentResolver().query(FeedContract.Items.CONTENT_URI, null, null, null, null);
        assertEquals("a second fetch added the items again", 3, items.getCount());
        items.close();
    }

    @Test
    public void itemWithoutATitleSharesItsLinkFromThePager() throws Exception {
        Rss83321 list = openList().get();
        // In this feed the first item has no title, so its share text is the link alone.
        feedNowReads("rss83321_sparse.xml");
        row(loadedList(list), 0).performClick();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(((WebViewPager) detail.findViewById(R.id.pager)).getAdapter()::getCount, 3);
        assertTrue(shadowOf(detail).clickMenuItem(R.id.share));
        assertEquals("http://localhost:8765/news/ferry.html", shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aNewItemFromARefreshComesFirstInTheListAndThePager() throws Exception {
        Rss83321 list = openList().get();
        RecyclerView recycler = loadedList(list);
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        feedNowReads("rss83321_later.xml");
        runStartedService();
        // The later feed has one more item, and the list grows from three rows to four.
        waitFor(recycler.getAdapter()::getItemCount, 4);
        // The new item sorts first, ahead of the older first item.
        assertEquals("Ferry runs every hour", text(row(recycler, 0), R.id.title));
        assertEquals(HARBOUR, text(row(recycler, 1), R.id.title));
        row(recycler, 0).performClick();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(((WebViewPager) detail.findViewById(R.id.pager)).getAdapter()::getCount, 4);
        // The pager uses the same order, so the new item is page 0.
        assertEquals("Ferry runs every hour", text(page(detail, 0), R.id.title));
    }

    /** The feed URL setting, left empty. */
    @Implements(Rss83321.class)
    public static class ShadowEmptyFeedUrl extends ShadowActivity {
        @Implementation
        protected String getFeedUrl() {
            // With an empty URL the list screen must start no fetch.
            return "";
        }
    }

    @Test
    @Config(shadows = ShadowEmptyFeedUrl.class, instrumentedPackages = "com.mivorio.dev137436.app270578.Rss83321")
    public void emptyFeedUrlShowsNoItemsAndFetchesNothing() throws Exception {
        Rss83321 list = openList().get();
        assertNull(shadowOf(app()).getNextStartedService());
        // No fetch ran, so the provider and the list stay empty.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** The feed URL setting, as the test sets it before each list screen opens. */
    @Implements(Rss83321.class)
    public static class ShadowFeedUrl extends ShadowActivity {
        /**
         * Static, so the test sets it before each list screen is created.
         */
        static String url;

        @Implementation
        protected String getFeedUrl() {
            return url;
        }
    }

    @Test
    @Config(shadows = ShadowFeedUrl.class, instrumentedPackages = "com.mivorio.dev137436.app270578.Rss83321")
    public void aListOfAnotherFeedLeavesTheFirstListOnItsOwnFeed() throws Exception {
        ShadowFeedUrl.url = "http://localhost:8765/rss83321.xml";
        // The first screen reads its URL while this value is set, then is paused.
        ActivityController<Rss83321> first = openList().pause();
        ShadowFeedUrl.url = "http://localhost:8765/rss83321_sparse.xml";
        openList().pause();
        // Dropped so that only the fetch started by the first screen's resume is checked.
        shadowOf(app()).clearStartedServices();
        first.resume();
        // The first screen must fetch its own URL, not the one the second screen read.
        assertEquals("http://localhost:8765/rss83321.xml", shadowOf(app()).getNextStartedService().getStringExtra("URL"));
    }

    static void fetch(String url) throws Exception {
        stubserver.StubServer.start();
        // Channel id 7 lets the test find exactly these items by channel_id.
        Intent intent = new Intent(app(), RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", 7L);
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void atomFeedParsesLikeRss() throws Exception {
        fetch("http://localhost:8765/rss83321_atom.xml");
        Cursor c = app().getContentResolver().query(FeedContract.Items.CONTENT_URI, null, "channel_id = ?", new String[]{"7"}, null);
        // Both Atom entries are stored, in the same columns an RSS item fills.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Bridge works finished", c.getString(c.getColumnIndexOrThrow("title")));
        assertEquals("http://localhost:8765/news/bridge.html", c.getString(c.getColumnIndexOrThrow("link")));
        assertEquals("The bridge is open to traffic.", c.getString(c.getColumnIndexOrThrow("summary")));
        assertEquals("<p>The bridge is open to traffic.</p>", c.getString(c.getColumnIndexOrThrow("content")));
        // The entry's time is stored as ISO 8601 in UTC.
        assertEquals("2024-06-03T09:30:00Z", c.getString(c.getColumnIndexOrThrow("pubdate")));
        c.close();
    }

    @Test
    public void failedFetchStillEndsWithFeedProcessed() throws Exception {
        fetch("http://localhost:8765/missing.xml");
        Intent last = null;
        // Keeps the last broadcast sent, which is what the list screen ends on.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            last = sent;
        }
        assertEquals(RssService.FEED_PROCESSED, last.getAction());
        // Defaults to true, so a missing extra also fails the check.
        assertFalse(last.getBooleanExtra("STARTING", true));
    }

    @Test
    public void rfc822AndIso8601DatesParseAndBadOnesGiveNull() {
        assertEquals(1717407000000L, DateParser.parse("Mon, 03 Jun 2024 09:30:00 +0000").getTime());
        // A date with no weekday parses too; the +0200 offset is subtracted, so 20:00 local is
        // stored as 18:00 UTC.
        assertEquals(1717351200000L, DateParser.parse("2 Jun 2024 20:00:00 +0200").getTime());
        // ISO 8601 with a +02:00 offset: 12:00 local is 10:00 UTC.
        assertEquals(1717322400000L, DateParser.parse("2024-06-02T12:00:00+02:00").getTime());
        // Fractional seconds count: the same instant as the first line plus 250 ms, 1717407000000
        // + 250.
        assertEquals(1717407000250L, DateParser.parse("2024-06-03T09:30:00.250Z").getTime());
        // Month 13, day 45 and hour 99 must give null, not a date rolled forward past the field
        // limits.
        assertNull(DateParser.parse("2024-13-45T99:00:00Z"));
    }
}
