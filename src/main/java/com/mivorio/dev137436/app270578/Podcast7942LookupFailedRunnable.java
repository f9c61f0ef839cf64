/*
 * Closes dialog 3 on its Podcast7942 owner and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev137436.app270578;

import android.widget.Toast;

final class Podcast7942LookupFailedRunnable implements Runnable {
    final Podcast7942 owner;

    Podcast7942LookupFailedRunnable(Podcast7942 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
