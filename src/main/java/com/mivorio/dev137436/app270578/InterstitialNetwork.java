package com.mivorio.dev137436.app270578;

/**
 * Ids of the interstitial networks.
 */
public final class InterstitialNetwork {
    public static final int ADMOB = 1;

    private InterstitialNetwork() {
    }
}
