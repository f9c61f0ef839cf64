/*
 * Drives AudioService under Robolectric from a screen's side. bindAndHandOver answers the
 * service's own bind to the download cache, creates the service with a START intent for player
 * type 2 and hands it a playlist of remote tracks that ShadowMediaPlayer knows as 60 s long.
 * Commands arrive as started intents through send and play, each followed by idling the main
 * looper so preparation, completion and broadcasts take effect. broadcastStates reads the state
 * broadcasts back in the order sent.
 */
package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "com.mivorio.dev137436.app270578.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;

    /** A screen's part: binds with START (player type 2), then hands over its playlist. */
    private Playlist bindAndHandOver(int tracks) {
        // The host's part of the service's own bind to the download cache.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // AudioService binds to AudioCacheService itself; Robolectric answers that bind with this
        // cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Intent start = new Intent(APP + "audio.action.START", null, app, AudioService.class).putExtra(APP + "extra.PLAYER_TYPE", 2);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8765/audio/podcast5468_" + (i + 1) + ".mp3";
            types[i] = "REMOTE_FILE";
            // Each URL is 60000 ms long with no preparation delay, so prepare succeeds at once and
            // a track completes after 60 s of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The URL array fills three of addTracks' arrays; the fourth marks each track REMOTE_FILE.
        Playlist playlist = new Playlist.Builder("Podcast5468/test", null).addTracks(files, files, files, types).build();
        service.setPlaylist(playlist);
        service.playerType = 2;
        return playlist;
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(APP + "audio.action." + action, null, app, AudioService.class));
    }

    /**
     * SEEK_TO is 5000 for the first play, which getPosition then reports; -1 is sent when resuming
     * after the pause.
     */
    private void play(int index, int seekTo) {
        send(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class).putExtra(APP + "extra.TRACK_INDEX", index)
                .putExtra(APP + "extra.PLAYER_TYPE", 2).putExtra(APP + "extra.SEEK_TO", seekTo));
    }

    private List<String> broadcastStates() {
        List<String> states = new ArrayList<String>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((APP + "broadcast.STATE_CHANGED").equals(sent.getAction())) {
                // Every state broadcast must carry player type 2.
                assertEquals(2, sent.getIntExtra(APP + "extra.PLAYER_TYPE", 0));
                states.add(sent.getStringExtra(APP + "extra.STATE"));
            }
        }
        return states;
    }

    private void completeTrack() {
        // 61 s of looper time passes each track's 60 s, so the shadow player completes it and the
        // service applies the repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void playsPausesResumesSeeksAndStopsATrack() {
        Playlist playlist = bindAndHandOver(2);
        play(1, 5000);
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcastStates());
        assertEquals(1, service.currentIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(5000, service.getPosition());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send("PAUSE");
        play(1, -1);
        service.seekTo(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20000, service.getPosition());
        send("STOP");
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), broadcastStates());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
        // -1 is the position once stopped.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aCompletedTrackIsFollowedByTheRepeatMode() {
        Playlist playlist = bindAndHandOver(2);
        // Two tracks: with ALL_TRACKS finishing index 1 wraps to 0, ONE_TRACK replays 0, OFF moves
        // 0 to 1, and finishing 1 with OFF stops.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1, 0);
        completeTrack();
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        completeTrack();
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        completeTrack();
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
        completeTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void interstitialThatDoesNotFillOpensTheEpisodeOnce() throws Exception {
        HomeActivity home = HomeActivityTest.startApp();
        Intent episode = new Intent().setClassName(home, "com.mivorio.dev137436.app270578.Podcast5468_Episode");
        // No ad fills here, so showInterstitial runs the starter at once; the null from the second
        // lookup shows the episode was started only once.
        AdBannerLoader.showInterstitial(home, new ActivityStarter(home, episode));
        assertEquals(episode.getComponent(), shadowOf(home).getNextStartedActivity().getComponent());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void pauseIfPlayingAnswersPausedWithTheItemThatPlayIfPausedResumes() {
        bindAndHandOver(1);
        play(0, 0);
        InterstitialHelperBase.registerStateReceiver(app);
        // Set as a pending interstitial sets it; the service's answer to PAUSE_IF_PLAYING clears
        // it and stores the current item, which PLAY_IF_PAUSED gets back to resume.
        InterstitialHelperBase.waitingForPause = true;
        send("PAUSE_IF_PLAYING");
        assertFalse(InterstitialHelperBase.waitingForPause);
        assertTrue(service.getCurrentItem().isSameAs(InterstitialHelperBase.currentItem));

        send(new Intent(APP + "audio.action.PLAY_IF_PAUSED", null, app, AudioService.class)
                .putExtra(APP + "extra.AUDIO_ITEM", InterstitialHelperBase.currentItem));
        assertTrue(service.isPlaying());
        InterstitialHelperBase.unregisterStateReceiver(app);
    }
}
