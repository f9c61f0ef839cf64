/*
 * Starts the given intent from the calling activity in one static call; the class holds no state
 * and cannot be instantiated.
 */
package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /**
     * @throws android.content.ActivityNotFoundException when nothing handles the intent.
     */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
