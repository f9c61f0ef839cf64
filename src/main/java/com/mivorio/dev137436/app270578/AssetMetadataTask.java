package com.mivorio.dev137436.app270578;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset, given as the AssetFileDescriptor that getAssets().openFd
 * returns, and closes it afterwards. The listener gets null when they cannot be read.
 */
final class AssetMetadataTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {
    AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    void close(AssetFileDescriptor file) throws IOException {
        file.close();
    }
}
