/*
 * Int constants for an interstitial helper's lifecycle, running from IDLE through LOADING and
 * LOADED to SHOWING.
 */
package com.mivorio.dev137436.app270578;

/**
 * States of an interstitial helper.
 */
public final class AdState {
    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int SHOWING = 3;

    private AdState() {
    }
}
