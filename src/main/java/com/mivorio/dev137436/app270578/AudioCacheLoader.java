package com.mivorio.dev137436.app270578;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved in FILENAME and broadcasts LOADED with it, or ERROR when the file
 * cannot be read. On the first run there is no file yet, and an empty map is loaded.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.FILENAME");
        Intent result = new Intent("com.mivorio.dev137436.app270578.AudioCacheLoader.broadcast.LOADED");
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                result.putExtra("com.mivorio.dev137436.app270578.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result.putExtra("com.mivorio.dev137436.app270578.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev137436.app270578.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app270578.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
