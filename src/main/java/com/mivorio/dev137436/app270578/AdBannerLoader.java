package com.mivorio.dev137436.app270578;

import android.app.Activity;

/**
 * Interstitials shown before a screen opens.
 */
public final class AdBannerLoader {
    private static final AdMobInterstitial interstitial = new AdMobInterstitial("${mivorio.ads.interstitial.mivorio.admob.pool.id}");

    private AdBannerLoader() {
    }

    /**
     * Banners are set up again in onCreate; none is kept to refresh.
     */
    public static void refresh() {
    }

    /**
     * Requests an ad and shows it; the action runs once the interstitial is done, or at once when
     * none is shown.
     */
    public static void showInterstitial(Activity activity, Runnable action) {
        interstitial.initializeInterstitial(activity);
        interstitial.show(activity, action);
    }
}
