/*
 * Drives the Podcast5468 list, episode and preference screens from the home screen under
 * Robolectric, with the test acting as Android for the services they use. setUp builds one
 * AudioCacheService and one AudioService and answers the screens' binds with their binders, so
 * screens and test share those instances. Robolectric only records service starts: drain moves
 * each recorded start except the binds into queued, and take or run execute them. AudioService and
 * AudioCacheService run on the shared instances, and IntentServices such as the playlist manager,
 * FileDownloader and AudioCacheLoader on new ones, with the main looper idled after each. openList
 * and openEpisode bring the screens up in the order Android uses.
 */
package com.mivorio.dev137436.app270578;

import static com.mivorio.dev137436.app270578.AudioCacheServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The Podcast5468 screens from the app's start; the test does the host's part for the services they bind and start. */
@RunWith(RobolectricTestRunner.class)
public class Podcast5468Test {
    private static final String APP = "com.mivorio.dev137436.app270578.";
    /**
     * The first row's episode; the cache is asked about it by this URI.
     */
    private static final String EPISODE1 = "http://localhost:8765/audio/episode1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in the fresh-player test, which binds a new AudioService in place of this one.
     */
    private ServiceController<AudioService> audioController;
    /**
     * Replaced when a test restarts the cache service.
     */
    private ServiceController<AudioCacheService> cacheController;
    /**
     * Starts taken from Robolectric's record but not yet run, oldest first; take and run remove
     * what they execute.
     */
    private final List<Intent> queued = new ArrayList<>();
    /** The screens' and AudioService's binds, which Robolectric also lists as started. */
    private final List<Intent> binds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 100000 ms with no preparation delay, so playback prepares at once
        // and the total time reads 1:40.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The current playlist is static; clearing it keeps one test's list from reaching the
        // next.
        Podcast5468_PlaylistManager.setCurrentPlaylist(null);
        // The host's part of the binds: each service is built once and its binder handed to every bind.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Every bind to AudioCacheService, from a screen or from AudioService, gets this one
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
        audioController = Robolectric.buildService(AudioService.class).create();
        // The three bind intents in use: a plain bind and a START bind to the cache, and the START
        // bind to the player; drain drops starts matching any of them.
        binds.add(new Intent(app, AudioCacheService.class));
        binds.add(new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class));
        binds.add(new Intent(APP + "audio.action.START", null, app, AudioService.class));
        Intent bind = binds.get(2);
        // Only the START bind to AudioService is answered with its binder, and only a bind
        // matching that intent gets it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audioController.get().onBind(bind));
    }

    /** The services started so far, less the binds (Robolectric lists them too), wait in queued for the host. */
    private void drain() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // filterEquals compares action, data, type, class and categories but not extras, so
            // any bind of the three shapes is dropped whatever it carries.
            if (binds.stream().noneMatch(i::filterEquals)) {
                queued.add(i);
            }
        }
    }

    /** Takes the first waiting start of the kind, for the test to run itself. */
    private Intent take(Class<?> kind) {
        drain();
        for (Intent i : queued) {
            // Matches by class only; with several of the kind waiting, the oldest is taken.
            if (i.getComponent().getClassName().equals(kind.getName())) {
                queued.remove(i);
                return i;
            }
        }
        // Fails when no start of that kind was recorded, which is how tests assert that a start
        // happened.
        throw new AssertionError("not started: " + kind);
    }

    /** The host's part for started services: runs those of the given kinds (all if none) waiting now, in order. */
    private void run(Class<?>... kinds) throws Exception {
        drain();
        // Iterates a copy because runs remove entries; starts made while this loop runs are
        // drained only by the next call, so each call runs one generation of starts.
        for (Intent i : new ArrayList<>(queued)) {
            Class<?> kind = Class.forName(i.getComponent().getClassName());
            // No kinds means every waiting start, in the order made.
            if (kinds.length == 0 || Arrays.asList(kinds).contains(kind)) {
                queued.remove(i);
                if (kind == AudioService.class) {
                    // The two bound services get their starts on the shared instances, so the
                    // screens and the asserts see one state; startId is 1 each time.
                    audioController.withIntent(i).startCommand(0, 1);
                } else if (kind == AudioCacheService.class) {
                    cacheController.withIntent(i).startCommand(0, 1);
                } else {
                    // Any other kind must be an IntentService; it is built afresh and handles the
                    // intent synchronously.
                    Robolectric.buildIntentService(kind.asSubclass(IntentService.class), i).create().handleIntent();
                }
                // Idled after each start so its broadcasts reach the screens before the next start
                // runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Home -> Podcast 5468, its feed expanded into the list. */
    private ActivityController<Podcast5468> openList() throws Exception {
        Intent intent = HomeActivityTest.open(HomeActivityTest.startApp(), "Podcast 5468");
        ActivityController<Podcast5468> list = Robolectric.buildActivity(Podcast5468.class, intent).setup();
        // The list's start needs two rounds: the first runs what the list started, the second what
        // those runs started; only then is the feed expanded into the three rows.
        run();
        run();
        return list;
    }

    private static RecyclerView recycler(Podcast5468 list) {
        // Idles first so pending adapter updates are laid out before rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewById(R.id.recycler);
    }

    private static View row(Podcast5468 list, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, which then fails
        // here.
        return recycler(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static MenuItem menuItem(android.app.Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void click(android.app.Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the episode's row; the interstitial never fills, so the episode screen opens at once, over the list. */
    private ActivityController<Podcast5468_Episode> openEpisode(ActivityController<Podcast5468> list, int position) {
        // The tap goes through the interstitial path; with no fill the episode screen is started
        // at once, and its intent carries the list's playlist and track.
        row(list.get(), position).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Podcast5468_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast5468_Episode> episode = Robolectric.buildActivity(Podcast5468_Episode.class, intent);
        // Pauses the list before the episode sets up and stops it after, the order Android uses
        // when one activity covers another.
        list.pause();
        episode.setup();
        list.stop();
        return episode;
    }

    @Test
    public void theFeedIsExpandedSavedAndLoadedAgainAndRefreshExpandsItAgain() throws Exception {
        Intent intent = HomeActivityTest.open(HomeActivityTest.startApp(), "Podcast 5468");
        ActivityController<Podcast5468> first = Robolectric.buildActivity(Podcast5468.class, intent).setup();
        // The first manager run leaves the refresh item showing its progress view; the second
        // finishes the expand, clears it and saves the list, giving SAVED.
        run(Podcast5468_PlaylistManager.class);
        assertNotNull(menuItem(first.get(), R.id.refresh).getActionView());
        run(Podcast5468_PlaylistManager.class);
        assertNull(menuItem(first.get(), R.id.refresh).getActionView());
        assertEquals(3, recycler(first.get()).getAdapter().getItemCount());
        assertEquals("Seeds and soil", text(row(first.get(), 0), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Podcast5468_PlaylistManager.getStatus(app));
        first.pause().stop().destroy();
        // Runs whatever the list's teardown started.
        run();

        ActivityController<Podcast5468> next = Robolectric.buildActivity(Podcast5468.class, intent).setup();
        run(Podcast5468_PlaylistManager.class);
        // The second list loads the file just saved; being recent it reads FRESH and gives the
        // rows after one run.
        assertEquals(PlaylistStatus.FRESH, Podcast5468_PlaylistManager.getStatus(app));
        assertEquals("Pests", text(row(next.get(), 2), R.id.row_title));

        assertTrue(menuItem(next.get(), R.id.refresh).isVisible());
        // Refresh shows the progress view again, and a single run expands and saves anew.
        click(next.get(), R.id.refresh);
        assertNotNull(menuItem(next.get(), R.id.refresh).getActionView());
        run(Podcast5468_PlaylistManager.class);
        assertNull(menuItem(next.get(), R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Podcast5468_PlaylistManager.getStatus(app));
        assertEquals(3, recycler(next.get()).getAdapter().getItemCount());
    }

    /** A saved list that cannot be read ends the load as ERROR_LOADING, and the feed is expanded again. */
    @Test
    public void aSavedListThatCannotBeReadEndsTheLoadWithAnError() throws Exception {
        // An empty file under the list's save name makes its load fail.
        app.openFileOutput("Podcast5468_playlist.json", Context.MODE_PRIVATE).close();
        Intent intent = HomeActivityTest.open(HomeActivityTest.startApp(), "Podcast 5468");
        ActivityController<Podcast5468> list = Robolectric.buildActivity(Podcast5468.class, intent).setup();
        run(Podcast5468_PlaylistManager.class);
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast5468_PlaylistManager.getStatus(app));
        // The failed load is followed by an expand, which fills the three rows.
        run(Podcast5468_PlaylistManager.class);
        assertEquals(3, recycler(list.get()).getAdapter().getItemCount());
    }

    /** A cancel that reaches the playlist manager before the refresh's expand starts is reported once, as a cancel. */
    @Test
    public void aCancelBeforeTheRefreshExpandsIsReportedAsCancelled() throws Exception {
        Podcast5468 list = openList().get();
        click(list, R.id.refresh);
        // take hands over the expand the refresh started without running it, so a manager can be
        // built around it by hand.
        Intent expand = take(Podcast5468_PlaylistManager.class);
        IntentServiceController<Podcast5468_PlaylistManager> manager = Robolectric.buildIntentService(Podcast5468_PlaylistManager.class, expand).create();
        // The CANCEL arrives through onStartCommand before handleIntent starts the expand, as when
        // it reaches the service first.
        manager.get().onStartCommand(new Intent(APP + "Podcast5468.PlaylistManager.action.CANCEL", null, app, Podcast5468_PlaylistManager.class), 0, 1);
        // Counted before the expand runs so exactly one new broadcast can be checked for.
        int before = shadowOf(app).getBroadcastIntents().size();
        manager.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast5468_PlaylistManager.getStatus(app));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size() - before);
    }

    @Test
    public void aTappedEpisodeOpensWithItsTitleDateDescriptionAndDuration() throws Exception {
        Podcast5468_Episode episode = openEpisode(openList(), 1).get();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Watering", text(screen, R.id.title_text));
        // Row 1 is the second of the three tracks.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("When and how much to water.", text(screen, R.id.description_text));
        // 2:05 comes from the episode itself, not from the 100000 ms every source reports to the
        // shadow player.
        assertEquals("2:05", text(screen, R.id.time_total));
    }

    /** Started with the list's playlist but no track index, the episode screen opens and prepares its menu. */
    @Test
    public void anEpisodeScreenWithNoTrackIndexOpensWithItsDownloadItemsHidden() throws Exception {
        ActivityController<Podcast5468> list = openList();
        row(list.get(), 0).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The track index travels under the unprefixed key TRACK_INDEX.
        intent.removeExtra("TRACK_INDEX");
        Podcast5468_Episode episode = Robolectric.buildActivity(Podcast5468_Episode.class, intent).setup().get();
        assertFalse(menuItem(episode, R.id.download).isVisible());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
    }

    @Test
    public void anEpisodeStreamsByDefaultAndItsControlsFollowTheService() throws Exception {
        Podcast5468_Episode episode = openEpisode(openList(), 0).get();
        View screen = episode.getWindow().getDecorView();
        // The buttons view toggles playback; each tap starts AudioService, which run then executes
        // on the shared instance.
        episode.findViewById(R.id.buttons).performClick();
        run(AudioService.class);
        assertTrue(audioController.get().isStreaming());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(screen, R.id.status_text));
        // 1:40 is the 100000 ms the shadow player gives every source.
        assertEquals("1:40", text(screen, R.id.time_total));
        // After 2.5 s of looper time the clock shows whole seconds, 0:02, and the bar counts
        // milliseconds, so its progress divided by 1000 is 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() / 1000);

        episode.findViewById(R.id.buttons).performClick();
        run(AudioService.class);
        assertTrue(audioController.get().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(screen, R.id.status_text));

        episode.findViewById(R.id.buttons).performClick();
        run(AudioService.class);
        assertEquals("Streaming", text(screen, R.id.status_text));
    }

    @Test
    public void withDownloadFirstAnEpisodeIsDownloadedThenPlayedFromItsFile() throws Exception {
        // commit writes at once, so the screen reads DOWNLOAD as its play mode when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast5468_Episode episode = openEpisode(openList(), 0).get();
        episode.findViewById(R.id.buttons).performClick();
        // With DOWNLOAD the tap first starts FileDownloader; AudioService runs only after the file
        // is in the cache, and then plays from it.
        run(FileDownloader.class);
        assertTrue(cacheController.get().hasFile(EPISODE1));
        run(AudioService.class);
        assertTrue(audioController.get().isPlaying());
        assertTrue(audioController.get().isPlayingFromCache());
    }

    /** A downloaded episode plays its file from its screen also on a fresh player, which no list has set up. */
    @Test
    public void aDownloadedEpisodePlaysItsFileOnAFreshPlayer() throws Exception {
        ActivityController<Podcast5468> list = openList();
        // Downloaded through the list's context menu before the player is replaced.
        pick(list.get(), 0, "Download");
        run(FileDownloader.class);
        // A new AudioService replaces the shared one and answers the START bind, so the player
        // that gets the tap has no playlist the list set up.
        audioController = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binds.get(2), binds.get(2).getComponent(), audioController.get().onBind(binds.get(2)));
        Podcast5468_Episode episode = openEpisode(list, 0).get();
        episode.findViewById(R.id.buttons).performClick();
        run(AudioService.class);
        assertTrue(audioController.get().isPlayingFromCache());
    }

    /** Download first, with no external storage for the download. */
    @Test
    public void withDownloadFirstAndNoStoragePlayShowsTheMessageAndStartsNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast5468_Episode episode = openEpisode(openList(), 0).get();
        // Unmounted after the screen opened, just before the tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.buttons).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        // Runs whatever was queued; the player must stay stopped and the cache hold no item for
        // the episode.
        run();
        assertTrue(audioController.get().isStopped());
        assertEquals(CacheItem.CacheItemState.NONE, cacheController.get().getStatus(EPISODE1));
    }

    /** Long-presses the row: the entries of its context menu. */
    private static ListView contextMenu(Podcast5468 list, int position) {
        // The long press opens a framework AlertDialog whose list holds the row's menu entries.
        row(list, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void pick(Podcast5468 list, int position, String entry) {
        ListView entries = contextMenu(list, position);
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched on their text; a missing entry fails the test.
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    @Test
    public void theListsContextMenuDownloadsAndDeletesAnEpisode() throws Exception {
        Podcast5468 list = openList().get();
        pick(list, 0, "Download");
        run(FileDownloader.class);
        File file = new File(cacheController.get().getFilePath(EPISODE1));
        assertTrue(file.exists());
        assertEquals("Downloaded", text(row(list, 0), R.id.row_status));

        pick(list, 0, "Delete download");
        // Deletion finishes after the pick returns, so the test waits for both the file's removal
        // and the toast.
        await(() -> !file.exists() && "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cacheController.get().hasFile(EPISODE1));
    }

    /**
     * The episode menu's download while the network is slow: the episode's first half comes at once, the rest when
     * released.
     */
    @Test
    public void theEpisodeMenuDownloadsWithProgressCancelsAndDeletes() throws Exception {
        Podcast5468_Episode episode = openEpisode(openList(), 2).get();
        String uri = "http://localhost:8765/audio/episode3.mp3";
        try (StallingNetwork network = new StallingNetwork()) {
            // Delete stays hidden while the episode has no file.
            assertFalse(menuItem(episode, R.id.delete).isVisible());
            click(episode, R.id.download);
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
            // The downloader is started by hand with startId 1 so its worker keeps running while
            // the network stalls.
            downloader.get().onStartCommand(take(FileDownloader.class), 0, 1);
            ProgressBar progress = episode.findViewById(R.id.download_progress);
            // Waits for the bar to show 5 with a maximum of 11, the point reached while the rest
            // of the episode is held back.
            await(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() == 5);
            assertEquals(11, progress.getMax());
            // Cancel download shows while the download runs.
            assertTrue(menuItem(episode, R.id.cancel_download).isVisible());

            click(episode, R.id.cancel_download);
            // The cancel goes to the same downloader as startId 2; a stop id of 2 then shows both
            // were handled.
            downloader.get().onStartCommand(take(FileDownloader.class), 0, 2);
            network.release();
            await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
        }
        View screen = episode.getWindow().getDecorView();
        // Delivers the downloader's last broadcasts to the screen before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download cancelled", text(screen, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertFalse(new File(cacheController.get().getFilePath(uri)).exists());

        // The second download runs with no stalling and completes, after which Delete shows.
        click(episode, R.id.download);
        run(FileDownloader.class);
        File file = new File(cacheController.get().getFilePath(uri));
        assertTrue(file.exists());
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        click(episode, R.id.delete);
        // Deletion is reported later, so the test waits for the status text.
        await(() -> "Deleted".equals(text(screen, R.id.status_text)));
        assertFalse(file.exists());
    }

    @Test
    public void theEpisodeThePlayerLeavesReadsStoppedAndCanBeStreamedAgain() throws Exception {
        Podcast5468 list = openList().get();
        pick(list, 0, "Stream");
        run(AudioService.class);
        // Streaming row 1 replaces row 0's track in the player; row 0 must no longer read
        // Streaming, and its menu must still offer Stream, pick failing otherwise.
        pick(list, 1, "Stream");
        run(AudioService.class);
        assertEquals("Streaming", text(row(list, 1), R.id.row_status));
        assertNotEquals("Streaming", text(row(list, 0), R.id.row_status));
        pick(list, 0, "Stream");
    }

    /** Going from an episode whose bar was moved to the paused current track: the bar shows that track's own start. */
    @Test
    public void goingToTheCurrentTrackShowsItsOwnPositionNotTheLastBars() throws Exception {
        ActivityController<Podcast5468> list = openList();
        pick(list.get(), 1, "Stream");
        run(AudioService.class);
        // Paused right after starting, with no looper time passed, so its position is 0.
        pick(list.get(), 1, "Pause");
        run(AudioService.class);
        Podcast5468_Episode episode = openEpisode(list, 0).get();
        SeekBar bar = episode.findViewById(R.id.seekbar);
        bar.setProgress(60000);
        // The listener is called with fromUser true so the screen treats the 60 s position as the
        // user's drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        click(episode, R.id.goto_current_track);
        assertEquals("2 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));
        // The paused track's own position, 0, replaces the dragged 60000 on the bar.
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(episode.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theListMenuGoesToTheCurrentTrackSetsRepeatAndStops() throws Exception {
        Podcast5468 list = openList().get();
        // Hidden while nothing plays.
        assertFalse(menuItem(list, R.id.goto_current_track).isVisible());
        pick(list, 1, "Stream");
        run(AudioService.class);
        assertTrue(audioController.get().isStreaming());
        assertTrue(menuItem(list, R.id.goto_current_track).isVisible());

        // The shuffle items are hidden on this list.
        assertFalse(menuItem(list, R.id.shuffle_mode_on).isVisible());
        assertFalse(menuItem(list, R.id.shuffle_mode_off).isVisible());
        click(list, R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast5468_Episode.class.getName(), current.getComponent().getClassName());
        // The list passes the current track under the unprefixed key TRACK_INDEX; row 1 is
        // playing.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        // The repeat choice reaches the service's playlist directly, with no start to run.
        click(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioController.get().getPlaylist().repeatMode);
        // Stop, unlike repeat, goes to the service as a start, run below.
        click(list, R.id.stop);
        run(AudioService.class);
        assertTrue(audioController.get().isStopped());
    }

    @Test
    public void preferencesShowThePlayModeAndStoreTheNewChoice() throws Exception {
        Podcast5468 list = openList().get();
        click(list, R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the stored mode; nothing has been stored yet, so it reads Stream.
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download first", playMode.getSummary().toString());
        // The choice is both shown in the summary and read back as DOWNLOAD by getPlayMode.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));
    }

    /** The episode's menu follows a cache file that loads after the screen opened: an earlier run's download can be deleted. */
    @Test
    public void anEarlierRunsDownloadCanBeDeletedOnceTheCacheFileLoads() throws Exception {
        ActivityController<Podcast5468> earlier = openList();
        pick(earlier.get(), 0, "Download");
        run(FileDownloader.class);
        earlier.pause().stop().destroy();
        // Destroying the cache service starts its saver, which the run below executes with the
        // list's teardown starts.
        cacheController.destroy();
        run();
        // A new cache service bound in place of the old one, as after a restart, knows the
        // download only once AudioCacheLoader runs.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));

        Intent intent = HomeActivityTest.open(HomeActivityTest.startApp(), "Podcast 5468");
        ActivityController<Podcast5468> list = Robolectric.buildActivity(Podcast5468.class, intent).setup();
        // Only the playlist manager runs, so the cache loader stays queued while the episode
        // opens.
        run(Podcast5468_PlaylistManager.class);
        Podcast5468_Episode episode = openEpisode(list, 0).get();
        // With the cache file not yet loaded, the screen knows no file for the episode.
        assertFalse(menuItem(episode, R.id.delete).isVisible());
        run(AudioCacheLoader.class);
        // Loading the cache file makes the open screen update its menu.
        assertTrue(menuItem(episode, R.id.delete).isVisible());
    }

    /** Back on the list, an episode downloaded on its screen is still known as downloaded, and plays from its file. */
    @Test
    public void aDownloadMadeOnTheEpisodeScreenPlaysFromItsFileBackOnTheList() throws Exception {
        ActivityController<Podcast5468> list = openList();
        ActivityController<Podcast5468_Episode> episode = openEpisode(list, 0);
        click(episode.get(), R.id.download);
        run(FileDownloader.class);
        // The back order Android uses: the episode pauses, the list restarts and resumes, then the
        // episode stops and is destroyed.
        episode.pause();
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        episode.stop().destroy();
        // Runs what the episode's teardown started, before the list row is read.
        run();
        assertEquals("Downloaded", text(row(list.get(), 0), R.id.row_status));
        pick(list.get(), 0, "Play");
        run(AudioService.class);
        assertTrue(audioController.get().isPlayingFromCache());
    }
}
