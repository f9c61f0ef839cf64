package com.mivorio.dev137436.app270578;

import android.os.Environment;

/**
 * Whether the download cache, which lives on external storage, can be used now.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /**
     * True when external storage is mounted writable, so files can be downloaded and deleted.
     */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when cached files can be read, on writable or read-only storage.
     */
    public static boolean isCacheReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
