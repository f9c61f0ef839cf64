package com.mivorio.dev137436.app270578;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. A screen keeps the running one in a field and calls cancel(true)
 * when its "getting track info" dialog is cancelled. Each lookup hands its result to its listener
 * in onPostExecute, on the main thread, null when the lookup failed; AsyncTask calls onCancelled
 * instead of onPostExecute once a task is cancelled, so a cancelled task calls no listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Base of the tag readers (AssetMetadataTask, StreamMetadataTask): hands the file to a
     * MediaMetadataRetriever, reads its tags and releases the retriever and the file. The listener
     * gets null when the tags cannot be read.
     */
    abstract static class TagReader<P> extends TrackInfoTask<P, TrackInfo> {
        private final TrackInfoListener listener;

        TagReader(TrackInfoListener listener) {
            this.listener = listener;
        }

        /** Gives the file to the retriever; a RuntimeException says it cannot be read. */
        abstract void setDataSource(MediaMetadataRetriever retriever, P file);

        /** Called once the tags are read or have failed; closes nothing by default. */
        void close(P file) throws IOException {
        }

        @Override
        protected TrackInfo doInBackground(P... files) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, files[0]);
                return new TrackInfo(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    close(files[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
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
}
