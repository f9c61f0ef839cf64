/*
 * Exercises AudioCacheService under Robolectric and does the host's part by running the services
 * it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) on this thread. setUp starts the
 * stub HTTP server, mounts external storage and registers one receiver that appends every
 * downloader and cache broadcast to received. Each test binds a fresh service with bindCache and
 * asks it for work. It then takes the start the service made with nextStarted, runs it, and checks
 * the item's state, the file on disk and the broadcasts, which extras picks out of received by
 * action. Broadcasts reach received only as the main looper is idled, so run and await idle it.
 */
package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev137436.app270578.CacheItem.CacheItemState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The download cache as the podcast and radio screens drive it; the test does the host's part for the started services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String APP = "com.mivorio.dev137436.app270578.";
    /**
     * The stub server serves it from stubs/www/audio/episode1.mp3, whose length is the size the
     * finished download is checked against.
     */
    static final String EPISODE = "http://localhost:8765/audio/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the setUp receiver got, in arrival order; the failure test clears it per
     * case so each case reads only its own.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One filter for the downloader's PROGRESS broadcast and the cache's five broadcasts, each
        // action named as prefix, component, "broadcast" and event.
        IntentFilter filter = new IntentFilter(APP + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "CANCELLED", "ERROR"}) {
            filter.addAction(APP + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Binds the cache service as the screens do (START intent), the host creating it and handing over its binder. */
    private AudioCacheService bindCache() {
        // The START action marks a screen's bind; the service is created with it, and onBind
        // returns a ServiceBinder whose serviceReference yields the service object the tests then
        // call directly.
        Intent start = new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create();
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    /**
     * Takes the oldest service start Robolectric recorded and asserts its class, so a test fails
     * at once if the cache started something else first.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds a new IntentService for the intent and handles it synchronously on this thread, then
     * idles the main looper so the broadcasts and callbacks it posted reach received and the cache
     * before any assert.
     */
    private <T extends android.app.IntentService> void run(Class<T> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for up to 5 s; the podcast screens' tests use it too. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep give the 5 s limit; each round idles the looper first so
        // results posted by a worker thread get delivered, and the final assert fails the test if
        // done never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Collects, in arrival order, the named extra of every received broadcast with the given
     * action; with no such broadcast the list is empty.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if ((APP + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra(APP + "extra." + extra));
            }
        }
        return values;
    }

    private File download(AudioCacheService cache) {
        // download answers true when it takes the URI and starts FileDownloader; run executes that
        // start to its end, so the file is complete when its path is read.
        assertTrue(cache.download(EPISODE, false, false));
        run(FileDownloader.class, nextStarted(FileDownloader.class));
        return new File(cache.getFilePath(EPISODE));
    }

    @Test
    public void downloadsAnEpisodeIntoTheCache() {
        AudioCacheService cache = bindCache();
        File file = download(cache);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        // Keeps the last PROGRESS broadcast; at the end both its byte count and its total must
        // equal the stub file's length.
        Intent progress = null;
        for (Intent intent : received) {
            progress = (APP + "FileDownloader.broadcast.PROGRESS").equals(intent.getAction()) ? intent : progress;
        }
        long size = new File("stubs/www/audio/episode1.mp3").length();
        assertEquals(size, progress.getLongExtra(APP + "extra.PROGRESS_BYTES", 0));
        assertEquals(size, progress.getLongExtra(APP + "extra.TOTAL_BYTES", 0));
        assertEquals(Arrays.asList(EPISODE), extras("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        assertEquals(cache.getCacheDirPath(), file.getParent());
        assertEquals(size, file.length());
        assertTrue(cache.hasFile(EPISODE));
        assertEquals(CacheItemState.DOWNLOADED, cache.getItem(EPISODE).state);
    }

    @Test
    public void cancelsADownloadAndLeavesNoPartialFile() throws Exception {
        // StallingNetwork holds back the transfer until release, so the download is still running
        // when cancelled; the try block closes it even when an assert fails.
        try (StallingNetwork network = new StallingNetwork()) {
            String uri = "http://localhost:8765/audio/episode3.mp3";
            AudioCacheService cache = bindCache();
            assertTrue(cache.download(uri, false, false));
            // Started as the host starts it: onStartCommand, which queues the download for the service's worker thread.
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
            // Given startId 1 so the cancel can follow as startId 2; getStopSelfId reaching 2 then
            // shows the service has handled both.
            downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 1);
            final File partial = new File(cache.getFilePath(uri));
            // Waits until bytes reached the file and the cache reads DOWNLOADING, so the cancel
            // below meets a running download.
            await(() -> partial.length() > 0 && cache.getStatus(uri) == CacheItemState.DOWNLOADING);

            cache.cancelDownload(uri);
            // cancelDownload starts FileDownloader again with the cancel; it goes to the same
            // instance whose worker holds the download.
            downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
            network.release();
            await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(CacheItemState.CANCELLED, cache.getStatus(uri));
            assertTrue(extras("AudioCache.broadcast.CANCELLED", "FROM_URI").contains(uri));
            assertEquals(0, extras("AudioCache.broadcast.ERROR", "FROM_URI").size());
            assertFalse(partial.exists());
            assertFalse(cache.hasFile(uri));
        }
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService cache = bindCache();
        File file = download(cache);
        assertTrue(file.exists());

        assertTrue(cache.deleteCachedFile(EPISODE));
        // Deletion ends after deleteCachedFile returns, so the test waits for the DELETED
        // broadcast before looking at the disk.
        await(() -> !extras("AudioCache.broadcast.DELETED", "FROM_URI").isEmpty());

        assertFalse(file.exists());
        assertFalse(cache.hasFile(EPISODE));
        assertEquals(Arrays.asList(EPISODE), extras("AudioCache.broadcast.DELETED", "FROM_URI"));
        // The code keeps the entry and marks it READY (no status text) rather than removing it.
        assertEquals(CacheItemState.READY, cache.getStatus(EPISODE));
    }

    /** The host parcels a started service's intent; the map crosses it. */
    private static Intent viaBinder(Intent intent) {
        // Writing the intent to a Parcel and reading it back gives a copy as the host would
        // deliver it; the extras class loader is set to AudioCacheMap's so the map it carries can
        // be read out of the copy.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        return copy;
    }

    @Test
    public void theCacheSurvivesARestart() {
        AudioCacheService cache = bindCache();
        // Naming the cache file makes the service start AudioCacheLoader, run here before any
        // download.
        cache.setCacheFile("Podcast5468_cache.dat");
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        File file = download(cache);
        // 4200 is stored per item and must come back unchanged from getProgress after the restart.
        cache.setProgress(EPISODE, 4200);
        // Destroying the service makes it start AudioCacheSaver; the saver and the loader below
        // get their intents through viaBinder, as the host would parcel them.
        controller.destroy();
        run(AudioCacheSaver.class, viaBinder(nextStarted(AudioCacheSaver.class)));

        AudioCacheService restarted = bindCache();
        assertFalse(restarted.contains(EPISODE));
        restarted.setCacheFile("Podcast5468_cache.dat");
        run(AudioCacheLoader.class, viaBinder(nextStarted(AudioCacheLoader.class)));

        assertTrue(restarted.hasFile(EPISODE));
        assertEquals(file.getPath(), restarted.getFilePath(EPISODE));
        assertEquals(CacheItemState.DOWNLOADED, restarted.getStatus(EPISODE));
        assertEquals(4200, restarted.getProgress(EPISODE));
    }

    /** The server answers an error, or a page instead of audio. */
    @Test
    public void aFailedDownloadEndsInErrorWithItsMessageAndCachesNothing() {
        AudioCacheService cache = bindCache();
        // Each case pairs a URI with the start its ERROR_MESSAGE must have: an HTTP 404, and a
        // page served with a content type the downloader refuses.
        String[][] cases = {
                {"http://localhost:8765/audio/missing.mp3", "HTTP 404"},
                {"http://localhost:8765/audio/moved.html", "Unacceptable content-type"}};
        for (String[] failure : cases) {
            received.clear();
            assertTrue(cache.download(failure[0], false, false));
            run(FileDownloader.class, nextStarted(FileDownloader.class));

            assertEquals(CacheItemState.ERROR, cache.getStatus(failure[0]));
            assertEquals(Arrays.asList(failure[0]), extras("AudioCache.broadcast.ERROR", "FROM_URI"));
            assertTrue(extras("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").get(0).startsWith(failure[1]));
            assertFalse(cache.hasFile(failure[0]));
            assertFalse(new File(cache.getFilePath(failure[0])).exists());
        }
    }

    /** Downloads queued together must not share a file, even when their URIs end in the same name. */
    @Test
    public void queuedDownloadsGetTheirOwnFiles() {
        AudioCacheService cache = bindCache();
        // Both URIs end in episode.mp3; only the assigned paths are compared, and no download is
        // run.
        cache.download("http://localhost:8765/a/episode.mp3", false, false);
        cache.download("http://localhost:8765/b/episode.mp3", false, false);
        assertNotEquals(cache.getFilePath("http://localhost:8765/a/episode.mp3"), cache.getFilePath("http://localhost:8765/b/episode.mp3"));
    }
}
