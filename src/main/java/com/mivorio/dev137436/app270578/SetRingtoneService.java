/*
 * Binds AudioCacheService in onCreate. Start requests that arrive before the binding connects wait
 * in pending, keyed by startId, and are replayed once it connects. setSound reads the cached path
 * on the main thread and starts one SetSoundTask per request. The task's background step picks the
 * source, copies it into the public folder, records it in MediaStore and sets the default sound.
 * onPostExecute then broadcasts the outcome and calls stopSelf with that request's startId, so the
 * service stops only after the latest started request has finished.
 */
package com.mivorio.dev137436.app270578;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Started by the screens' "set as ringtone, notification or alarm sound" entries with AUDIO_ITEM,
 * AUDIO_FOLDER and RINGTONE_TYPE. Copies the track's file (a download from the cache, an asset
 * under the playlist's folder, or a file on the device) into the public folder of that kind of
 * sound, adds it to MediaStore and makes it the default sound of the type. Broadcasts RINGTONE_SET,
 * or ERROR with the reason in extra.ERROR_MESSAGE. Intents wait until the cache is bound.
 */
public class SetRingtoneService extends Service {
    /**
     * Requests waiting for the cache binding, keyed by startId; emptied after they are replayed.
     */
    private final SparseArray<Intent> pending = new SparseArray<>();
    /**
     * Stays true after onServiceDisconnected, so requests that arrive before a reconnect run at
     * once with a null cache, and any download then counts as not cached.
     */
    private boolean connected;
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The weak reference yields null if the cache service object is gone; setSound handles
            // a null cache.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            connected = true;
            // SparseArray keeps its keys sorted, so the waiting requests run in startId order.
            for (int i = 0; i < pending.size(); i++) {
                setSound(pending.valueAt(i), pending.keyAt(i));
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The connection is delivered later on the main thread, which is why onStartCommand may
        // have to queue requests.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (connected) {
            setSound(intent, startId);
        } else {
            pending.put(startId, intent);
        }
        // If the process is killed, neither queued nor running requests are redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Reads the cache here, on the main thread; the copy and the settings run in the background. */
    private void setSound(Intent intent, int startId) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app270578.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev137436.app270578.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String cachedPath = cache != null && cache.hasFile(item.uri) ? cache.getFilePath(item.uri) : null;
        new SetSoundTask(item, folder, type, cachedPath, startId).execute();
    }

    private class SetSoundTask extends AsyncTask<Void, Void, String> {
        private final AudioItem item;
        private final String folder;
        private final int type;
        private final String cachedPath;
        private final int startId;

        SetSoundTask(AudioItem item, String folder, int type, String cachedPath, int startId) {
            this.item = item;
            this.folder = folder;
            this.type = type;
            this.cachedPath = cachedPath;
            this.startId = startId;
        }

        /** Returns null once the sound is set, else the error message. */
        @Override
        protected String doInBackground(Void... params) {
            // Any type other than ringtone or notification is named, and later filed, as an alarm
            // sound.
            String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                    : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
            try {
                String assetPath = null;
                File source = null;
                if (item.isAsset()) {
                    // For example, folder "sounds" and uri "bell.mp3" give "sounds/bell.mp3"; a
                    // null or empty folder leaves the uri alone.
                    assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                } else if (item.isLocalFile()) {
                    Uri uri = Uri.parse(item.uri);
                    // A file: uri gives its path; anything else is taken as a plain path.
                    source = new File("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
                } else if (cachedPath != null) {
                    source = new File(cachedPath);
                } else {
                    // A remote track that is not in the cache cannot be copied, so nothing is
                    // written.
                    return getString(R.string.ringtone_error_not_downloaded, typeName);
                }
                String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is not checked; a folder that cannot be created shows up as an
                // IOException when the copy opens the target.
                dir.mkdirs();
                // Only the last name is kept: "sounds/bell.mp3" becomes bell.mp3 in the chosen
                // folder, replacing any file with that name.
                File file = new File(dir, new File(assetPath != null ? assetPath : source.getPath()).getName());
                // A file already in that folder is used where it is; copying it onto itself would empty it.
                if (source == null || !source.getCanonicalFile().equals(file.getCanonicalFile())) {
                    copy(assetPath != null ? getAssets().open(assetPath) : new FileInputStream(source), file);
                }

                Uri uri = addToMediaStore(file);
                // A refusal here, like any RuntimeException above, becomes the error message
                // returned below.
                RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, uri);
                return null;
            } catch (IOException | RuntimeException e) {
                // Falls back to toString when the exception has no message.
                return getString(R.string.ringtone_error_unable_to_set, typeName, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }

        /** Updates the file's MediaStore row, or inserts one; a file set before keeps its one row. */
        private Uri addToMediaStore(File file) throws IOException {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            int dot = file.getName().lastIndexOf('.');
            // The extension is lowercased before the lookup, so "Bell.MP3" is looked up as "mp3";
            // no dot or an unknown extension leaves the MIME type unset.
            String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(dot + 1).toLowerCase(Locale.US)) : null;
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Only the chosen type's flag is true, so a row kept from an earlier type loses that
            // earlier flag on update.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            Cursor cursor = resolver.query(media, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(media, cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            if (uri != null) {
                resolver.update(uri, values, null, null);
            } else {
                // The provider may return null instead of a uri; the check below turns that into
                // an IOException, which is reported as an error.
                uri = resolver.insert(media, values);
            }
            if (uri == null) {
                throw new IOException(getString(R.string.ringtone_error_rejected, file.getPath()));
            }
            return uri;
        }

        private void copy(InputStream in, File file) throws IOException {
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Reads up to 8192 bytes at a time until read returns -1 at the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Closed even when a write fails, before the outer finally closes the input.
                    out.close();
                }
            } finally {
                // Runs even when the output file cannot be opened, so the asset or file stream is
                // closed on every path.
                in.close();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Runs on the main thread; a null result means success.
            Intent result = new Intent(error == null ? "com.mivorio.dev137436.app270578.SetRingtoneService.RINGTONE_SET"
                    : "com.mivorio.dev137436.app270578.SetRingtoneService.ERROR");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (error != null) {
                result.putExtra("com.mivorio.dev137436.app270578.extra.ERROR_MESSAGE", error);
            }
            sendBroadcast(result);
            // Stops the service only if no request with a later startId has arrived, so
            // overlapping tasks keep it running.
            stopSelf(startId);
        }
    }
}
