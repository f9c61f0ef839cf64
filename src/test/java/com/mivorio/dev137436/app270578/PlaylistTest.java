/*
 * Checks how Podcast5468_PlaylistManager answers loads and how Playlist picks tracks in shuffle.
 * runManager runs one action through a new manager synchronously and returns the app's last
 * broadcast, which is the manager's answer; tracks builds a playlist of numbered remote tracks.
 * The load test sets the current playlist before SAVE, then ages the saved file.
 */
package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String MANAGER = "com.mivorio.dev137436.app270578.Podcast5468.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev137436.app270578.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one intent through the playlist manager as Android would; returns its last broadcast. */
    private Intent runManager(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Podcast5468_PlaylistManager.class);
        // A null name leaves FILENAME out, which LOAD answers with an ERROR broadcast.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        Robolectric.buildIntentService(Podcast5468_PlaylistManager.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The list holds every broadcast sent in the app so far, so only its last entry belongs to
        // this run.
        return sent.get(sent.size() - 1);
    }

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8765/audio/track" + i + ".mp3";
            types[i] = "REMOTE_FILE";
        }
        return new Playlist.Builder("Podcast5468/tracks", null).addTracks(files, files, files, types).build();
    }

    @Test
    public void aStaleOrMissingPlaylistFileIsNotLoaded() {
        Podcast5468_PlaylistManager.setCurrentPlaylist(tracks(1));
        runManager("SAVE", "old.json");
        // Backdating the saved file two days makes LOAD report it STALE; a name with no file gives
        // NOT_FOUND.
        new File(app.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Intent stale = runManager("LOAD", "old.json");
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", runManager("LOAD", "none.json").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithNoFileNameBroadcastsErrorLoading() {
        Intent error = runManager("LOAD", null);
        assertEquals(MANAGER + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndOnlyRepeatAllGoesOn() {
        Playlist playlist = tracks(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // next returns -1 once shuffle has no unplayed track and repeat is off; every index must
        // appear once, five in all, and with ALL_TRACKS next then goes on.
        for (int next; (next = playlist.next(Playlist.AdvanceReason.COMPLETED)) != -1; ) {
            assertTrue(played.add(next));
        }
        assertEquals(5, played.size());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertNotEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
    }
}
