package com.mivorio.dev137436.app270578;

/**
 * How an episode that is not in the cache plays: the entry values of the DEFAULT_PLAY_MODE
 * preference are these names.
 */
public enum PlayMode {
    /** Streamed from its address. */
    STREAM,
    /** Downloaded into the cache first, then played from the file. */
    DOWNLOAD
}
