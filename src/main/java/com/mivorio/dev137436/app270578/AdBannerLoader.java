package com.mivorio.dev137436.app270578;

import android.app.Activity;

/**
 * Interstitials shown before a screen opens.
 */
public final class AdBannerLoader {
    private AdBannerLoader() {
    }

    /**
     * Banners are set up again in onCreate; none is kept to refresh.
     */
    public static void refresh() {
    }

    /**
     * Runs the action once the interstitial is done, or at once when none is shown.
     */
    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }
}
