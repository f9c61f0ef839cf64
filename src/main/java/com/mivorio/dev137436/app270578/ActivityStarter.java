package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity, as the action that waits for an interstitial.
 */
public final class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
