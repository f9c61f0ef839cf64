package com.mivorio.dev137436.app270578;

/**
 * Receives the tags of a file or asset on the main thread; info is null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
