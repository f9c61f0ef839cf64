package com.mivorio.dev137436.app270578;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file that is not packaged: a remote one (http or https uri) or a local path.
 * The listener gets null when they cannot be read.
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamMetadataTask(TrackInfoListener listener0) {
        listener = listener0;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever reads a remote file only through the form that takes headers.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
