/*
 * Drives the radio screen through its real wiring without a device. Each test builds the player
 * and cache services once, binds the screen to them, then plays the host's part by hand: it takes
 * the intents the screen started and runs the playlist manager or the player on them. After each
 * step it idles the main looper so the resulting broadcasts reach the screen. The player's
 * playlist, repeat and shuffle state, and the screen's views are then checked against what the
 * user did.
 */
package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubserver.StubServer;

/** The radio station list, opened from the home as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private static final String APP = "com.mivorio.dev137436.app270578.";
    private static final String LIVE = "http://localhost:8765/live";
    /**
     * Application shared with the screens and services, so shadowOf(app) sees every bind and start
     * they make.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Player built on the first openRadio call of a test and reused by later screens in the same
     * test, so a second screen binds to the player that already holds the playlist; JUnit makes a
     * new test instance per method, so it starts null in each test.
     */
    private AudioService service;

    private static void idle() {
        // Robolectric's main looper is paused, so posted tasks and received broadcasts run only
        // when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home -> Radio; the host's part of the screen's bind to AudioService (and of its bind to the cache). */
    private Radio64552 openRadio() throws Exception {
        if (service == null) {
            // The cache binder must be registered as well as the player's, since the screen binds
            // to both; an unregistered bind would never connect.
            AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
            service = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        }
        Intent intent = HomeActivityTest.open(HomeActivityTest.startApp(), "Radio");
        Radio64552 radio = Robolectric.buildActivity(Radio64552.class, intent).setup().get();
        // Lets the bind callbacks and any start-up broadcasts run before the test looks at the
        // screen.
        idle();
        return radio;
    }

    /** The next intent the app started with this action (others, such as saves, are passed over). */
    private Intent started(String action) {
        // Drains the started-service queue in order; intents with other actions are consumed and
        // lost, so a later call cannot see them.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if ((APP + action).equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    /** The host's part: runs the playlist manager's job, whose broadcasts then reach the screen. */
    private void runManager(String action) {
        // The job runs synchronously on this thread via handleIntent; the screen sees its
        // broadcasts only after the idle below.
        Robolectric.buildIntentService(Radio64552_PlaylistManager.class, started("Radio64552.PlaylistManager.action." + action))
                .create().handleIntent();
        idle();
    }

    /** The host's part: hands the player the intent the screen started it with. */
    private void runPlayer(String action) {
        // Flags 0 and start id 1 match a plain first start.
        service.onStartCommand(started("audio.action." + action), 0, 1);
        idle();
    }

    /** The first start: no saved list, so the manager expands the arrays and the station's feed, and saves. */
    private RecyclerView stations(Radio64552 radio) throws Exception {
        // The server must be up before EXPAND, which reads the station's feed over HTTP.
        StubServer.start();
        runManager("LOAD");
        // EXPAND's intent must already be queued when started() looks for it, so it runs second,
        // after LOAD's job and the idle that follows it.
        runManager("EXPAND");
        return radio.findViewById(R.id.recycler);
    }

    private static View row(RecyclerView list, int position) {
        // Returns null, and so throws here, for a row that is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-press on a row, then the context menu's "Track info"; returns the dialog the lookup opens. */
    private View trackInfo(Radio64552 radio, RecyclerView list, int position) throws Exception {
        row(list, position).performLongClick();
        // The context menu shows as a framework AlertDialog; item 0 is Track info.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Blocks until the background lookup ends; the idle then lets its result open the info
        // dialog.
        radio.trackInfoTask.get();
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void listShowsTheStationAndTheShowsOfItsFeedLoadedAgainOnTheNextVisit() throws Exception {
        RecyclerView list = stations(openRadio());
        // Three rows: the station itself, then the two shows of its feed.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Mivorio Live", text(row(list, 0), R.id.row_title));
        assertEquals("Morning show", text(row(list, 1), R.id.row_title));
        assertEquals("Monday's morning show.", text(row(list, 1), R.id.row_description));
        assertEquals("Late show", ((PlaylistAdapter) list.getAdapter()).getItem(2).title);

        // Second visit reuses the same player; only LOAD runs, with no server step, so the three
        // rows must come from the list the first visit saved.
        Radio64552 again = openRadio();
        runManager("LOAD");
        RecyclerView loaded = again.findViewById(R.id.recycler);
        assertEquals(3, loaded.getAdapter().getItemCount());
        assertEquals("Morning show", text(row(loaded, 1), R.id.row_title));
    }

    @Test
    public void aSavedListThatCannotBeReadEndsTheLoadWithAnError() throws Exception {
        // A save cut short leaves an empty file.
        app.openFileOutput("Radio64552_playlist.json", Context.MODE_PRIVATE).close();
        Radio64552 radio = openRadio();
        runManager("LOAD");
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio64552_PlaylistManager.getStatus(radio));
    }

    @Test
    public void tappedStationPlaysAndTheButtonsPauseResumeAndStopIt() throws Exception {
        Radio64552 radio = openRadio();
        RecyclerView list = stations(radio);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
        // ShadowMediaPlayer fails to prepare an unregistered source; this registers one hour
        // (3600000 ms) of audio with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        row(list, 0).performClick();
        runPlayer("PLAY");
        assertTrue(service.isPlaying());
        assertEquals(LIVE, service.getCurrentItem().uri);
        assertEquals("Mivorio Live", text(radio.findViewById(R.id.music_controls), R.id.track_title));

        radio.findViewById(R.id.pause).performClick();
        runPlayer("PAUSE");
        assertTrue(service.isPaused());
        View time = radio.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: hidden at once, shown after 500 ms, hidden again
        // after another 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        radio.findViewById(R.id.play).performClick();
        runPlayer("PLAY");
        assertTrue(service.isPlaying());
        // Resuming stops the blinking and leaves the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());
        radio.findViewById(R.id.stop).performClick();
        runPlayer("STOP");
        assertTrue(service.isStopped());
        // Stopping clears the now-playing title to an empty string.
        assertEquals("", text(radio.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void playBeforeAnyStationIsChosenPlaysTheFirst() throws Exception {
        Radio64552 radio = openRadio();
        stations(radio);
        // No row is tapped; Play with nothing chosen must start row 0's stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        radio.findViewById(R.id.play).performClick();
        runPlayer("PLAY");
        assertEquals(LIVE, service.getCurrentItem().uri);
    }

    @Test
    public void trackInfoShowsTheStationsStatusAndTheShowsTags() throws Exception {
        Radio64552 radio = openRadio();
        RecyclerView list = stations(radio);
        // The server reports this as the station's current song.
        StubServer.setSongTitle("Quiet piece");
        View info = trackInfo(radio, list, 0);
        // Station name, a blank line, then the server's current song.
        assertEquals("Mivorio Live\n\nQuiet piece", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // Passing status as the message prints the whole text when either check fails.
        assertTrue(status, status.startsWith("Online\n0 current listeners (0 unique)\n"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
        // The station has no artist tag, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Gives the first show's file an artist tag, which the lookup for row 1 reads through
        // MediaMetadataRetriever.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/audio/episode1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana Lind");
        // A new screen: Robolectric prepares a managed dialog only when it first creates it.
        Radio64552 again = openRadio();
        runManager("LOAD");
        info = trackInfo(again, again.findViewById(R.id.recycler), 1);
        assertEquals("Morning show", text(info, R.id.title_text));
        assertEquals("Ana Lind", text(info, R.id.artist_text));
        // The server status line shows only for the station row, not for shows.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void menuSetsShuffleAndRepeatStopsAndRefreshesThroughTheManager() throws Exception {
        Radio64552 radio = openRadio();
        stations(radio);
        // Kept to check later that refresh swaps in a new list object while the menu acted on this
        // one.
        Playlist playlist = service.getPlaylist();
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(radio).clickMenuItem(R.id.stop);
        assertNotNull(started("audio.action.STOP"));
        // With playback stopped, the menu hides the jump-to-current-track item.
        assertFalse(((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track).isVisible());

        // No action view means no refresh animation; one is set while the manager's EXPAND runs
        // and removed when its result arrives.
        assertNull(((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
        shadowOf(radio).clickMenuItem(R.id.refresh);
        assertNotNull(((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
        runManager("EXPAND");
        assertNull(((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
        // The refresh gives the player a new list with the same three rows.
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(3, service.getPlaylist().size());
        // The new list keeps the shuffle chosen for the old one.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    }

    @Test
    public void prevAndNextBeforeAnyPlaylistSayThereIsNone() throws Exception {
        Radio64552 radio = openRadio();
        radio.findViewById(R.id.prev).performClick();
        // No manager job has run here, so the player has no playlist yet.
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // Cleared so the next check cannot pass on the first toast.
        ShadowToast.reset();
        radio.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleThroughTheModes() throws Exception {
        Radio64552 radio = openRadio();
        stations(radio);
        Playlist playlist = service.getPlaylist();
        // Repeat goes OFF to ONE_TRACK to ALL_TRACKS and back to OFF; shuffle toggles between
        // SHUFFLE and SEQUENTIAL.
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }
}
