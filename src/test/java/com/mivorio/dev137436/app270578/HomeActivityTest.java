/*
 * Starts the app from its launcher entry as Android resolves it and drives the home list; startApp
 * and open are shared with other test classes. startApp asks the package manager for this
 * package's launcher activity, builds it to the resumed state and prints each home entry. open
 * clicks the entry whose title matches and returns the activity that click started. The tests
 * check the store links, the browser fallback when no app takes a store link, and the hidden
 * banner.
 */
package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The app's start: the manifest's launcher, as Android finds it. Prints what the home shows. */
    static HomeActivity startApp() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first launcher found is used, and its class must extend HomeActivity.
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        HomeActivity home = Robolectric.buildActivity(launcher.asSubclass(HomeActivity.class), main).setup().get();
        ListView list = home.findViewById(R.id.home_list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Home entry: " + list.getItemAtPosition(i));
        }
        return home;
    }

    /** Taps the home entry with the given title; returns the next activity started. */
    static Intent open(HomeActivity home, String title) {
        ListView list = home.findViewById(R.id.home_list);
        for (int i = 0; i < list.getCount(); i++) {
            // title.equals holds only for list items that are Strings equal to the title.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no home entry " + title);
    }

    @Test
    public void launcherShowsModulesAndOpensTheStore() throws Exception {
        HomeActivity home = startApp();
        Intent rate = open(home, "Rate this app");
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev137436.app270578"), rate.getData());
        Intent more = open(home, "More apps");
        assertEquals(Uri.parse("market://developer?id=Mivorio"), more.getData());
    }

    @Test
    public void storeLinkFallsBackToTheWebWithNoStoreApp() throws Exception {
        HomeActivity home = startApp();
        // checkActivities(true) makes starting an intent nothing resolves fail, as with no store
        // app; the browser entry added for the web link lets only that fallback start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app270578"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), open(home, "Rate this app").getData());
    }

    @Test
    public void bannerIsHiddenWhenNoAdNetworkIsReady() throws Exception {
        Rss83321 news = RssTest.openList().get();
        // No ad network is ready here, so the banner's layout is gone from the screen.
        assertEquals(View.GONE, news.findViewById(R.id.contentAdLayout).getVisibility());
    }
}
