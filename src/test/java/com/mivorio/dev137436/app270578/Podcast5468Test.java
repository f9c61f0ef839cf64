package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The Podcast5468 screens from the app's start; the test does the host's part for the services they bind and start. */
@RunWith(RobolectricTestRunner.class)
public class Podcast5468Test {
    private static final String X = "com.mivorio.dev137436.app270578.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private final List<Intent> queued = new ArrayList<>();
    /** The screens' and AudioService's binds, which Robolectric also lists as started. */
    private final List<Intent> binds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        Podcast5468_PlaylistManager.setCurrentPlaylist(null);
        // The host's part of the binds: each service is built once and its binder handed to every bind.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        audio = Robolectric.buildService(AudioService.class).create();
        binds.add(new Intent(app, AudioCacheService.class));
        binds.add(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
        binds.add(new Intent(X + "audio.action.START", null, app, AudioService.class));
        Intent bind = binds.get(2);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.get().onBind(bind));
    }

    /** The host's part for started services: runs those of the given kinds (all if none) started so far, in order. */
    private void run(Class<?>... kinds) throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!binds.stream().anyMatch(i::filterEquals)) {
                queued.add(i);
            }
        }
        for (Intent i : new ArrayList<>(queued)) {
            Class<?> kind = Class.forName(i.getComponent().getClassName());
            if (kinds.length == 0 || Arrays.asList(kinds).contains(kind)) {
                queued.remove(i);
                if (kind == AudioService.class) {
                    audio.withIntent(i).startCommand(0, 1);
                } else if (kind == AudioCacheService.class) {
                    cache.withIntent(i).startCommand(0, 1);
                } else {
                    Robolectric.buildIntentService(kind.asSubclass(IntentService.class), i).create().handleIntent();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Home -> Podcast 5468, its feed expanded into the list. */
    private ActivityController<Podcast5468> openList() throws Exception {
        Intent intent = HomeActivityTest.open(HomeActivityTest.startApp(), "Podcast 5468");
        ActivityController<Podcast5468> list = Robolectric.buildActivity(Podcast5468.class, intent).setup();
        run();
        run();
        return list;
    }

    private static RecyclerView recycler(Podcast5468 list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    private static View row(Podcast5468 list, int position) {
        return recycler(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static MenuItem menuItem(android.app.Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the episode's row; the interstitial never fills, so the episode screen opens at once. */
    private ActivityController<Podcast5468_Episode> openEpisode(Podcast5468 list, int position) {
        row(list, position).performClick();
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast5468_Episode.class.getName(), episode.getComponent().getClassName());
        return Robolectric.buildActivity(Podcast5468_Episode.class, episode).setup();
    }

    @Test
    public void theFeedIsExpandedSavedAndLoadedAgainAndRefreshExpandsItAgain() throws Exception {
        Intent intent = HomeActivityTest.open(HomeActivityTest.startApp(), "Podcast 5468");
        ActivityController<Podcast5468> first = Robolectric.buildActivity(Podcast5468.class, intent).setup();
        run(Podcast5468_PlaylistManager.class);
        assertNotNull(menuItem(first.get(), R.id.refresh).getActionView());
        run(Podcast5468_PlaylistManager.class);
        assertNull(menuItem(first.get(), R.id.refresh).getActionView());
        assertEquals(3, recycler(first.get()).getAdapter().getItemCount());
        assertEquals("Seeds and soil", text(row(first.get(), 0), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Podcast5468_PlaylistManager.getStatus(app));
        first.pause().stop().destroy();
        run();

        ActivityController<Podcast5468> next = Robolectric.buildActivity(Podcast5468.class, intent).setup();
        run(Podcast5468_PlaylistManager.class);
        assertEquals(PlaylistStatus.FRESH, Podcast5468_PlaylistManager.getStatus(app));
        assertEquals("Pests", text(row(next.get(), 2), R.id.row_title));

        assertTrue(menuItem(next.get(), R.id.refresh).isVisible());
        ((Toolbar) next.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menuItem(next.get(), R.id.refresh).getActionView());
        run(Podcast5468_PlaylistManager.class);
        assertNull(menuItem(next.get(), R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Podcast5468_PlaylistManager.getStatus(app));
        assertEquals(3, recycler(next.get()).getAdapter().getItemCount());
    }

    @Test
    public void aTappedEpisodeOpensWithItsTitleDateDescriptionAndDuration() throws Exception {
        Podcast5468_Episode episode = openEpisode(openList().get(), 1).get();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Watering", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("When and how much to water.", text(screen, R.id.description_text));
        assertEquals("2:05", text(screen, R.id.time_total));
    }
}
