/*
 * Abstract base for interstitial ads. Subclasses supply the ad's state, loading, discarding and
 * showing. The base keeps one pending action per show call and runs it when the ad can't be shown,
 * when no ad is available, or when the activity pauses or stops over the ad, then notifies
 * ActivityHelper. Static members hold a shared receiver for audio-service state broadcasts, which
 * stores the current audio item when a pause is awaited.
 */
package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private static AudioServiceReceiver stateReceiver;
    static AudioItem currentItem = null;
    static boolean audioServiceFound = false;
    private Runnable pendingAction;
    static Context activityContext;
    boolean enabled = true;
    static boolean waitingForPause = false;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String extra = intent.getStringExtra("com.mivorio.dev137436.app270578.extra.STATE");
                // The STATE extra must name a PlaybackState constant, since valueOf throws on null
                // or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    case Paused:
                        // The item is stored only for a pause that is being waited for, and the
                        // wait is then cleared. Every other state is ignored.
                        if (InterstitialHelperBase.waitingForPause) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app270578.extra.CURRENT_ITEM");
                            InterstitialHelperBase.waitingForPause = false;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract int getState();

    protected abstract boolean isLoaded();

    protected abstract void discard();

    protected abstract boolean tryShow(Activity activity);

    static void registerStateReceiver(Context context) {
        // Registers at most once. Further calls do nothing until unregisterStateReceiver clears
        // the field.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app270578.broadcast.STATE_CHANGED");
            filter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Unregistering a receiver the context doesn't hold throws, and that is only
                // logged. The field is cleared in either case so registering can happen again.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected void onDismissed() {
    }

    private void runPendingAction() {
        if (this.pendingAction != null) {
            this.pendingAction.run();
            // Cleared after running, so each action runs at most once even when several callbacks
            // reach this method.
            this.pendingAction = null;
        }
    }

    protected final void onStop() {
        // Stopping runs the action only while the ad is showing. onPause also accepts a loaded ad.
        if (getState() == AdState.SHOWING) {
            runPendingAction();
        }
        ActivityHelper.notifyStateChanged();
    }

    protected final void onPause() {
        if (getState() == AdState.LOADED || getState() == AdState.SHOWING) {
            runPendingAction();
        }
        ActivityHelper.notifyStateChanged();
    }

    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        // In IDLE the action runs here at once. The later call below then finds nothing to run.
        if (getState() == AdState.IDLE) {
            runPendingAction();
            ActivityHelper.notifyStateChanged();
        }
        boolean shown = tryShow(activity);
        // With an ad in LOADED state and tryShow true, the action is kept until onPause or onStop
        // runs it.
        if (!shown || getState() == AdState.LOADING) {
            runPendingAction();
            ActivityHelper.notifyStateChanged();
        }
        return shown;
    }
}
