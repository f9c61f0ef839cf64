/*
 * Tests the ringtone service end to end under Robolectric. setUp puts a real AudioCacheService
 * behind the app's bind and an in-memory provider under the media authority. Each test then fills
 * the cache or leaves it empty, starts SetRingtoneService with the extras the screens send, and
 * waits for its result broadcast. setAsSound reduces that broadcast to one "action error" string,
 * and the provider's rows show what the service wrote.
 */
package com.mivorio.dev137436.app270578;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens' setAsSound starts it; the test does the host's part (the cache's bind, the media store). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and broadcast actions are this prefix plus a name; setAsSound strips it from the
     * action so results read as "SetRingtoneService.RINGTONE_SET".
     */
    private static final String APP = "com.mivorio.dev137436.app270578.";
    /**
     * Used both as the cache key for setFilePath and setComplete and as the AudioItem's uri.
     */
    private static final String EPISODE = "http://localhost:8765/audio/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private MediaStoreStandIn media;

    /** The host's media store, which Robolectric lacks: rows in memory, found by _data. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    cursor.addRow(new Object[]{i + 1});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The id parsed from the uri maps back to list index id - 1; an id of 0 or past the
            // end throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add, so ids start at 1 and follow insert order.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Replaces the whole row rather than merging the values, and reports one row changed
            // whatever the selection.
            rows.set((int) ContentUris.parseId(uri) - 1, values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // The first test resolves the public Notifications directory, which needs external storage
        // reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind from the app to AudioCacheService gets this instance's binder, so the service
        // under test reads the same cache the tests fill.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // RingtoneManager asks for the type with the user id in the authority, which the system strips.
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
    }

    /** As Podcast5468.setAsSound builds it. */
    private String setAsSound(AudioItem item, int type) throws InterruptedException {
        Intent i = new Intent(app, SetRingtoneService.class);
        i.putExtra(APP + "SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra(APP + "SetRingtoneService.AUDIO_FOLDER", "Podcast5468");
        i.putExtra(APP + "SetRingtoneService.RINGTONE_TYPE", type);
        // The result may come from another thread, so this polls up to 500 times at 10 ms (about
        // five seconds), idling the main looper each time so posted broadcasts are delivered.
        Robolectric.buildService(SetRingtoneService.class, i).create().startCommand(0, 1);
        for (int n = 0; n < 500; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getAction().startsWith(APP + "SetRingtoneService.")) {
                    assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                    // With no error extra the string ends in "null", e.g.
                    // "SetRingtoneService.RINGTONE_SET null".
                    return intent.getAction().substring(APP.length()) + " " + intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast");
    }

    @Test
    public void setsADownloadedEpisodeAsTheNotificationSound() throws Exception {
        // The file goes into the cache directory and is registered as complete under EPISODE, so
        // the cache holds a finished download.
        File downloaded = new File(cache.getCacheDirPath(), "episode1.mp3");
        downloaded.getParentFile().mkdirs();
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(downloaded.toPath(), bytes);
        cache.setFilePath(EPISODE, downloaded.getPath());
        cache.setComplete(EPISODE, true);

        AudioItem item = new AudioItem(EPISODE, "Episode 1", "", AudioItem.TrackType.REMOTE_FILE);
        assertEquals("SetRingtoneService.RINGTONE_SET null", setAsSound(item, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The copy in the public Notifications directory must match the cached bytes, and its row
        // must carry its path, MIME type, title and notification flag.
        ContentValues row = media.rows.get(0);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "episode1.mp3");
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Episode 1", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // Exactly one row, so the service inserted no duplicate.
        assertEquals(1, media.rows.size());
    }

    @Test
    public void anEpisodeNotDownloadedIsAnError() throws Exception {
        // Nothing was put in the cache for EPISODE, so there is no download to use.
        AudioItem item = new AudioItem(EPISODE, "Episode 1", "", AudioItem.TrackType.REMOTE_FILE);
        assertEquals("SetRingtoneService.ERROR Download the track first to set it as ringtone",
                setAsSound(item, RingtoneManager.TYPE_RINGTONE));
        // No default was set and no row was inserted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }
}
