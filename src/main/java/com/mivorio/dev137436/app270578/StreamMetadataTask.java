package com.mivorio.dev137436.app270578;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file that is not packaged: a remote one (http or https uri) or a local path.
 * The listener gets null when they cannot be read.
 */
final class StreamMetadataTask extends TrackInfoTask.TagReader<String> {
    StreamMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The retriever reads a remote file only through the form that takes headers.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
