package com.mivorio.dev137436.app270578;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. A screen keeps the running one in a field and calls cancel(true)
 * when its "getting track info" dialog is cancelled. Each lookup hands its result to its listener
 * in onPostExecute, on the main thread, null when the lookup failed; AsyncTask calls onCancelled
 * instead of onPostExecute once a task is cancelled, so a cancelled task calls no listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
