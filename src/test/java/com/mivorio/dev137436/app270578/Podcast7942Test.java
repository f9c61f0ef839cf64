/*
 * Robolectric tests drive the Podcast7942 list and episode screens end to end, against a stub
 * server started before each test, and play the host's part for the services the screens use.
 * setUp wires one cache and one player so every bind reaches them. runStarted then takes each
 * started service off Robolectric's queue and runs it, and downloadThenCancel runs a stalled
 * download on its own thread. The application shadow, the two service controllers and the `ran`
 * list of handled actions are shared by all helpers. Each test opens the list from the home screen
 * and calls runStarted before asserting, so queued service work and its broadcasts have landed.
 */
package com.mivorio.dev137436.app270578;

import static com.mivorio.dev137436.app270578.AudioCacheServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Podcast7942 screens from the app's start; the test does the host's part for the services they bind and start. */
@RunWith(RobolectricTestRunner.class)
public class Podcast7942Test {
    /**
     * Prefix joined to action and extra names, so APP + "audio.action.PLAY" is the full action the
     * app sends.
     */
    static final String APP = "com.mivorio.dev137436.app270578.";

    /**
     * Its shadow keeps the started services, sent broadcasts and bind mappings that every helper
     * reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> cacheController;
    private ServiceController<AudioService> audioController;
    private ActivityController<Podcast7942> listController;
    /**
     * Actions of the started intents runStarted took off the queue, in order, skipped binds
     * included; tests clear it to see what ran after a point.
     */
    private final List<String> ran = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens, so the feed fetch and the downloads the tests trigger
        // have a server to reach.
        stubserver.StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports 190000 ms, which is 3 min 10 s, the "3:10" the episode screen
        // is expected to show.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(190000, 0));
        // Run last, so the binds the screens make on opening resolve to these instances.
        createServices();
    }

    /** The host's part of the binds: one cache (bound by default, also by the player) and one player, which every bind reaches. */
    private void createServices() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // The cache's binder is mapped by component name, so any bind of the cache gets this
        // single instance, whatever intent it uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
        audioController = Robolectric.buildService(AudioService.class).create();
        // The player is mapped only for intents with the START and PLAY actions; a bind with
        // another action is not mapped here.
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(APP + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioController.get().onBind(new Intent()));
        }
        // Robolectric lists a bind among the started services: the player's own bind of the cache is done.
        shadowOf(app).clearStartedServices();
    }

    private static void idle() {
        // Runs every task posted to the main looper; helpers call it after each action so
        // callbacks and broadcasts are delivered before a check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part for the started services: runs each one the app starts, in order, until none is left or one of stopAt is next. */
    private void runStarted(Class<?>... stopAt) throws Exception {
        // Peeking first leaves a service named in stopAt at the head of the queue, for the test or
        // a later call to handle.
        for (Intent started; (started = shadowOf(app).peekNextStartedService()) != null; ) {
            // The class comes from the intent's component, so every started intent is expected to
            // carry one.
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (Arrays.asList(stopAt).contains(service)) {
                return;
            }
            // Only now is the intent dequeued, after the stopAt check has let it pass.
            shadowOf(app).getNextStartedService();
            ran.add(started.getAction());
            if ((APP + "audio.action.START").equals(started.getAction()) || (APP + "AudioCache.action.START").equals(started.getAction())) {
                // a screen's bind, which Robolectric lists among the started services too
            } else if (service == AudioService.class) {
                // Commands go to the one player instance, so its state stays readable through
                // audioController.get().
                audioController.withIntent(started).startCommand(0, 1);
            } else if (service == AudioCacheService.class) {
                cacheController.withIntent(started).startCommand(0, 1);
            } else {
                // Any other service is taken to be an IntentService, built fresh for each intent
                // and run synchronously with handleIntent; asSubclass throws ClassCastException
                // for any other kind.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent();
            }
            // Idling delivers what the service sent, which may queue further services that the
            // loop then picks up.
            idle();
        }
    }

    /** The host's part for a download the network stalls: the downloader works on its own thread, and gets the cancel. */
    private void downloadThenCancel(Runnable startDownload, Runnable cancel, BooleanSupplier downloading) throws Exception {
        // try-with-resources closes the stalling network even when an await or an assertion fails.
        try (StallingNetwork network = new StallingNetwork()) {
            startDownload.run();
            // Built by hand rather than through runStarted, because handleIntent would block this
            // thread on the stalled network.
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
            // onStartCommand hands the download intent to the IntentService's worker thread with
            // start id 1, so this thread stays free to wait and cancel.
            downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            // Waits until the screen shows the download under way before cancelling.
            await(downloading);
            cancel.run();
            // The cancel is delivered as start id 2 while the first intent is still stalled on the
            // worker thread.
            downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            network.release();
            // An IntentService stops itself with the id of each intent it finishes, so a stop id
            // of 2 means the stalled download and the cancel have both been handled.
            await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
        }
        // Delivers on the main thread what the downloader sent while it ran.
        idle();
    }

    /** Home -> Podcast7942. */
    private Podcast7942 openList() throws Exception {
        // The home test's helpers start the app and return the intent its "Podcast 7942" entry
        // sends; setup() takes the screen through create, start and resume.
        Intent open = HomeActivityTest.open(HomeActivityTest.startApp(), "Podcast 7942");
        listController = Robolectric.buildActivity(Podcast7942.class, open).setup();
        return listController.get();
    }

    private static RecyclerView recycler(Podcast7942 list) {
        return list.findViewById(R.id.recycler);
    }

    private static View row(Podcast7942 list, int position) {
        RecyclerView recycler = recycler(list);
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its holders; without
        // it findViewHolderForAdapterPosition returns null, and a row off screen still does.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Long press on a row: its context menu as the framework builds it. */
    private static ContextMenuBuilder contextMenu(Podcast7942 list, int position) {
        // createContextMenu on the row asks the screen's listener to fill this builder, as a long
        // press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        return menu;
    }

    /**
     * Group ids of the row's entries in menu order; tests check with it which entries a row offers
     * at that moment.
     */
    private static List<Integer> groups(Podcast7942 list, int position) {
        ContextMenuBuilder menu = contextMenu(list, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static void choose(Podcast7942 list, int position, int group) {
        ContextMenuBuilder menu = contextMenu(list, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Picks the first entry with that group; the screen must return true, meaning it
                // handled the choice.
                assertTrue(list.onContextItemSelected(menu.getItem(i)));
                idle();
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    private static MenuItem menuItem(Activity activity, int id) {
        idle();
        // Idling first applies any pending menu invalidation before the toolbar's menu is read.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void click(Activity activity, int id) {
        // Only a visible item may be clicked, so the click also checks that the screen offers it.
        assertTrue(menuItem(activity, id).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle();
    }

    private static ProgressBar progress(Activity episode) {
        return episode.findViewById(R.id.download_progress);
    }

    /** Tap a row: the episode screen it starts (through the interstitial), with the work it starts done. */
    private Podcast7942_Episode openEpisode(Podcast7942 list, int position) throws Exception {
        row(list, position).performClick();
        // The row only starts the activity; the test builds the screen from that same intent, and
        // runStarted then runs the services it started.
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast7942_Episode episode = Robolectric.buildActivity(Podcast7942_Episode.class, open).setup().get();
        runStarted();
        return episode;
    }

    @Test
    public void theFeedIsExpandedSavedAndLoadedOnTheNextStartAndRefreshExpandsAgain() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        // Three episodes come from the feed.
        assertEquals(3, recycler(list).getAdapter().getItemCount());
        assertEquals("The winter hexagon", text(row(list, 0), R.id.row_title));
        assertEquals("Venus and Jupiter low in the west.", text(row(list, 1), R.id.row_description));
        // Nothing has played yet, so there is no current track to go to.
        assertFalse(menuItem(list, R.id.goto_current_track).isVisible());

        // Destroying the list and running what it starts on the way out leaves the list saved for
        // the next start.
        listController.pause().stop().destroy();
        runStarted();
        // Cleared so the checks below see only the services of the second start.
        ran.clear();
        Podcast7942 next = openList();
        runStarted();
        assertTrue(ran.contains(APP + "Podcast7942.PlaylistManager.action.LOAD"));
        // The second start loads the saved list without expanding the feed again.
        assertFalse(ran.contains(APP + "Podcast7942.PlaylistManager.action.EXPAND"));
        assertEquals(3, recycler(next).getAdapter().getItemCount());

        click(next, R.id.refresh);
        // The refresh item shows an action view while the work is queued, and loses it once the
        // expand has run.
        assertNotNull(menuItem(next, R.id.refresh).getActionView());
        runStarted();
        assertTrue(ran.contains(APP + "Podcast7942.PlaylistManager.action.EXPAND"));
        assertNull(menuItem(next, R.id.refresh).getActionView());
        assertEquals("Meteor showers", text(row(next, 2), R.id.row_title));
    }

    /** A saved list that cannot be read: the manager reports a load error, and the list is expanded from the feed. */
    @Test
    public void aSavedListThatCannotBeReadIsReportedAsALoadErrorAndExpandedAgain() throws Exception {
        // A saved list holding only "{", which cannot be parsed.
        try (OutputStream out = app.openFileOutput("Podcast7942_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{".getBytes());
        }
        Podcast7942 list = openList();
        runStarted();
        // The first broadcast with that action; get() throws, failing the test, if none was sent.
        Intent notLoaded = shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> (APP + "Podcast7942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(sent.getAction())).findFirst().get();
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(APP + "PlaylistManager.extra.STATUS"));
        assertEquals(3, recycler(list).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnEpisodeOpensItWithItsTitleDateDescriptionAndDuration() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        Podcast7942_Episode episode = openEpisode(list, 0);
        assertEquals("The winter hexagon", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        // The date is shown reformatted, not as the raw string from the feed.
        assertNotEquals("Sun, 01 Feb 2026 20:00:00 GMT", text(episode, R.id.date_text));
        assertEquals("Six bright stars and how to find them.", text(episode, R.id.description_text));
        assertEquals("3:10", text(episode, R.id.time_total));
    }

    /** The episode screen started with no TRACK_INDEX shows no episode and offers nothing to download. */
    @Test
    public void anEpisodeScreenStartedWithoutATrackOffersNothingToDownload() throws Exception {
        openList();
        runStarted();
        // Built with no extras at all, so the screen has no track index to show.
        Podcast7942_Episode episode = Robolectric.buildActivity(Podcast7942_Episode.class, new Intent(app, Podcast7942_Episode.class)).setup().get();
        runStarted();
        assertFalse(menuItem(episode, R.id.download).isVisible());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
    }

    @Test
    public void anEpisodePlaysPausesAndSeeksStreamedOrDownloadedFirstByThePreference() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        Podcast7942_Episode episode = openEpisode(list, 0);
        AudioService player = audioController.get();
        episode.findViewById(R.id.play).performClick();
        runStarted();
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // A user change of 60000 ms moves the player to 60 s, which the screen shows as "1:00".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        idle();
        assertEquals(60, player.getPosition() / 1000);
        assertEquals("1:00", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        runStarted();
        assertTrue(player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // While paused the time stands still and shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());

        // commit() writes synchronously, so the preference is in place before the next episode
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast7942_Episode second = openEpisode(list, 1);
        second.findViewById(R.id.play).performClick();
        runStarted();
        assertTrue(cacheController.get().hasFile("http://localhost:8765/audio/episode2.mp3"));
        // The second row, at position 1, became the player's current track.
        assertEquals(1, player.currentIndex);
        assertTrue(player.isPlayingFromCache());
        assertEquals("Playing", text(second, R.id.status_text));
    }

    /** Going from an episode whose bar was moved to the paused current track: the bar shows that track's own start. */
    @Test
    public void goingToTheCurrentTrackShowsItsOwnPositionNotTheLastBars() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        // Two entries chosen on row 1 make it the current track, which is paused when the episode
        // at row 0 opens.
        choose(list, 1, 14);
        runStarted();
        choose(list, 1, 16);
        runStarted();
        Podcast7942_Episode episode = openEpisode(list, 0);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // The bar of episode 0 is moved to 60000, both on the view and through the listener,
        // before the screen switches tracks.
        bar.setProgress(60000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        click(episode, R.id.goto_current_track);
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // After the switch the bar starts from the current track's own position, 0, not the 60000
        // left from episode 0.
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void theListsContextMenuDownloadsDeletesAndCancels() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        choose(list, 0, 12);
        runStarted();
        assertEquals("Downloaded", text(row(list, 0), R.id.row_status));
        choose(list, 0, 19);
        // The delete is reported by a toast that comes later, so the test waits for it.
        await(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cacheController.get().hasFile("http://localhost:8765/audio/episode1.mp3"));

        // The row offers group 13 while the download runs, and choosing it is the cancel step
        // here.
        downloadThenCancel(() -> choose(list, 0, 12), () -> choose(list, 0, 13), () -> groups(list, 0).contains(13));
        assertEquals("Download cancelled", text(row(list, 0), R.id.row_status));
        // Once cancelled, the row offers group 12 again.
        assertTrue(groups(list, 0).contains(12));
    }

    @Test
    public void theEpisodeMenuDownloadsWithProgressCancelsAndDeletes() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        Podcast7942_Episode episode = openEpisode(list, 0);
        // The wait requires the status to start with "Downloading" and the bar to be visible at
        // exactly half its max.
        downloadThenCancel(() -> click(episode, R.id.download), () -> click(episode, R.id.cancel_download),
                () -> text(episode, R.id.status_text).startsWith("Downloading") && progress(episode).getVisibility() == View.VISIBLE
                        && progress(episode).getProgress() == progress(episode).getMax() / 2);
        assertEquals("Download cancelled", text(episode, R.id.status_text));

        click(episode, R.id.download);
        runStarted();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertFalse(menuItem(episode, R.id.download).isVisible());
        click(episode, R.id.delete);
        // The delete finishes later, so the test waits for the status before checking the menu.
        await(() -> text(episode, R.id.status_text).equals("Deleted"));
        assertTrue(menuItem(episode, R.id.download).isVisible());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
    }

    /** The episode's menu follows the cache that loads after the screen opened (a download kept from the last run). */
    @Test
    public void anEpisodeDownloadedInTheLastRunOffersDeleteOnceTheCacheLoads() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        choose(list, 0, 12);
        runStarted();
        listController.pause().stop().destroy();
        // The cache is destroyed too, so the fresh one from createServices has to load the file
        // kept from this run.
        cacheController.destroy();
        runStarted();

        createServices();
        list = openList();
        // Stopping at AudioCacheLoader keeps the cache unloaded while the list opens;
        // openEpisode's runStarted runs the loader after the episode screen is up.
        runStarted(AudioCacheLoader.class);
        Podcast7942_Episode episode = openEpisode(list, 0);
        // Delete is offered only if the screen's menu followed the cache once it loaded.
        assertTrue(menuItem(episode, R.id.delete).isVisible());
    }

    @Test
    public void theListMenuStopsGoesToTheCurrentTrackSetsRepeatAndOpensPreferences() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        AudioService player = audioController.get();
        choose(list, 1, 14);
        runStarted();
        assertTrue(player.isPlaying());
        assertEquals("Streaming", text(row(list, 1), R.id.row_status));

        // Both shuffle items stay hidden on this screen.
        assertFalse(menuItem(list, R.id.shuffle_mode_on).isVisible());
        assertFalse(menuItem(list, R.id.shuffle_mode_off).isVisible());
        click(list, R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast7942_Episode.class.getName(), current.getComponent().getClassName());
        // TRACK_INDEX names the row the player is on, row 1.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        click(list, R.id.repeat_mode_all);
        // Each repeat item sets the mode on the player's playlist at once, without a started
        // service.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        click(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        click(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);

        click(list, R.id.stop);
        runStarted();
        assertTrue(player.isStopped());
        click(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** A downloaded episode plays its file from its screen, whose status line follows pause, play and stop. */
    @Test
    public void aDownloadedEpisodePlaysItsFileAndItsStatusFollowsThePlayer() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        choose(list, 0, 12);
        runStarted();
        Podcast7942_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        runStarted();
        assertTrue(audioController.get().isPlayingFromCache());
        episode.findViewById(R.id.pause).performClick();
        runStarted();
        assertEquals("Paused", text(episode, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        runStarted();
        assertEquals("Playing", text(episode, R.id.status_text));
        click(episode, R.id.stop);
        runStarted();
        assertEquals("", text(episode, R.id.status_text));
    }

    /** Back on the list after an episode played from its screen, the list's current track is the player's. */
    @Test
    public void backOnTheListTheCurrentTrackIsTheOneTheEpisodeScreenPlays() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        // The list is paused and stopped around the episode screen, as when that screen covers it.
        listController.pause();
        Podcast7942_Episode episode = openEpisode(list, 1);
        listController.stop();
        runStarted();
        episode.findViewById(R.id.play).performClick();
        runStarted();
        assertEquals(1, audioController.get().currentIndex);
        // restart, start and resume bring the list back, and it must pick up the player's current
        // track.
        listController.restart().start().resume();
        runStarted();
        click(list, R.id.goto_current_track);
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    /** The episode's file has moved, so its download fails. */
    @Test
    public void anEpisodeWhoseDownloadFailsShowsTheErrorAndStaysStreamable() throws Exception {
        Podcast7942 list = openList();
        runStarted();
        Podcast7942_Episode episode = openEpisode(list, 2);
        click(episode, R.id.download);
        runStarted();
        // The server's reply is refused, and its error text is shown as the status.
        assertEquals("Error: Unacceptable content-type.", text(episode, R.id.status_text));
        assertTrue(menuItem(episode, R.id.download).isVisible());
        // Row 2 still offers group 14, the entry that in the list menu test starts streaming a
        // row.
        assertTrue(groups(list, 2).contains(14));

        episode.findViewById(R.id.play).performClick();
        // The PLAY intent is taken from the queue without running, so only its action and extras
        // are checked.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(APP + "audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra(APP + "extra.TRACK_INDEX", -1));
    }
}
