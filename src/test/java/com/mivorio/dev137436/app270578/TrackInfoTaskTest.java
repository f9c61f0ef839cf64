/*
 * Runs the track-info lookup tasks the way the screens run them and checks what their listeners
 * hear. Recorder implements both listener interfaces and keeps what arrives. run executes a task,
 * blocks for its background work, then idles the main looper so callbacks posted there run before
 * the asserts. The live-station tests need StubServer's /live and /7.html on port 8765, and the
 * asset test supplies tags through Robolectric's MediaMetadataRetriever shadow.
 */
package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The track-info lookups, called as the screens call them from their "getting track info" dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records what a lookup hands back. */
    static final class Recorder implements MetadataLookupTask.Listener, TrackInfoListener {
        /**
         * Keeps each delivered object in order, null included, so a test can check results.get(0)
         * even when the lookup found nothing.
         */
        final List<Object> results = new ArrayList<Object>();
        /**
         * Only the last error is kept.
         */
        String errorUri;
        int errorStatus;

        @Override
        public void onInfo(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String uri, int status) {
            errorUri = uri;
            errorStatus = status;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    }

    @SafeVarargs
    static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        // get blocks until the background work ends, and idling the main looper then runs what the
        // task posted there.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStationShowsASongTitleWithCommasAndItsListener() throws Exception {
        // start does nothing after the first call, so each test may call it.
        StubServer.start();
        StubServer.setSongTitle("Artist, Song (Live, Part 2)");
        // A listener is connected before the lookup so the status page reports one current and one
        // unique listener.
        HttpURLConnection listening = (HttpURLConnection) new URL("http://localhost:8765/live").openConnection();
        try {
            InputStream audio = listening.getInputStream();
            // Reading the first frame byte ensures the stream has started and the station counts
            // this listener.
            assertEquals(0xFF, audio.read());
            Recorder recorder = new Recorder();
            run(new MetadataLookupTask(recorder), "http://localhost:8765/live");
            ShoutcastInfo info = (ShoutcastInfo) recorder.results.get(0);
            assertEquals("Artist, Song (Live, Part 2)", info.getSongTitle());
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
        } finally {
            // Ends the stream; StubServer's next write fails and it drops this listener from its
            // count.
            listening.disconnect();
        }
    }

    @Test
    public void assetShowsItsTagsAndIsClosed() throws Exception {
        // The file is empty; the tags come from the shadow, keyed by the data source, not from
        // file content.
        File file = File.createTempFile("track", ".mp3");
        FileInputStream in = new FileInputStream(file);
        final boolean[] closed = {false};
        // Records the task's close (the real one needs java.io opened to Robolectric's file descriptor code).
        ParcelFileDescriptor fd = new ParcelFileDescriptor(in.getFD()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        AssetFileDescriptor asset = new AssetFileDescriptor(fd, 0, file.length());
        // Built from the asset's descriptor, offset 0 and the file length, so it matches a
        // retriever source set from this asset.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();

        run(new AssetMetadataTask(recorder), asset);

        TrackInfo tags = (TrackInfo) recorder.results.get(0);
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("1999", tags.year);
        // The task must have closed the descriptor it was given.
        assertTrue(closed[0]);
        // The overridden close does not close the stream, so the test closes it itself.
        in.close();
    }

    @Test
    public void streamWithoutStatusPageOrServerShowsNoMetadataAndSaysWhy() throws Exception {
        StubServer.start();
        Recorder recorder = new Recorder();
        // Nothing is served under /nowhere/, so there is no status page and the result is null
        // with status -1.
        run(new MetadataLookupTask(recorder), "http://localhost:8765/nowhere/live");
        assertNull(recorder.results.get(0));
        // The screens remember the uri of a -1 and skip the next lookup of it.
        assertEquals(-1, recorder.errorStatus);
        assertEquals("http://localhost:8765/nowhere/live", recorder.errorUri);

        Recorder unreachable = new Recorder();
        // Nothing listens on port 1, so the connection fails and the status is -2 rather than -1.
        run(new MetadataLookupTask(unreachable), "http://localhost:1/live");
        assertNull(unreachable.results.get(0));
        assertEquals(-2, unreachable.errorStatus);
    }
}
