/*
 * Runs on the IntentService worker thread, one intent at a time. It takes the map out of the
 * parcel extra, writes it with AudioCacheMap.write through a buffered stream, and then sends a
 * broadcast in the default category either way. The broadcast carries the filename, so a receiver
 * can match the result to its request.
 */
package com.mivorio.dev137436.app270578;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is handed to FILENAME in the app's files folder and broadcasts SAVED,
 * or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app270578.extra.AUDIO_CACHE");
        Intent result = new Intent("com.mivorio.dev137436.app270578.AudioCacheSaver.broadcast.SAVED");
        try {
            // MODE_PRIVATE replaces any earlier file, so each save rewrites the whole map.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffer, so an error while flushing also ends in ERROR.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev137436.app270578.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
