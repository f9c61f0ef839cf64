package com.mivorio.dev137436.app270578;

import android.content.Context;

/**
 * One entry of the download cache.
 */
public class CacheItem {
    /**
     * States travel by name in broadcasts and are read back with valueOf.
     */
    public enum CacheItemState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheItemState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The status text the episode screens show for this state.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * True once the file at filePath is completely downloaded.
     */
    public boolean downloaded;
    public CacheItemState state = CacheItemState.NONE;
    public String filePath = "";
    /**
     * The saved play position in ms, -1 when none is saved.
     */
    public int progress = -1;

    /**
     * A fresh entry for an unknown URI: not downloaded, NONE, no path, no position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
