/*
 * Loads and shows an AdMob interstitial, pausing the app's AudioService while the ad is on screen
 * and asking it to resume after the ad closes. initializeInterstitial creates the ad for the
 * stored unit id, attaches a listener and starts a load with a request that registers test
 * devices. tryShow shows a loaded ad. The audio fields shared with the base class
 * (activityContext, audioServiceFound, waitingForPause and currentItem) are set up in tryShow and
 * cleared in the close callback. Closing the ad, a failed load, discard and onDismissed each null
 * the ad, so initializeInterstitial must run again before the next show.
 */
package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    private String adUnitId;
    InterstitialAd interstitialAd;

    public AdMobInterstitial(String adUnitId) {
        super();
        this.adUnitId = adUnitId;
    }

    /**
     * Adds every hash in list order as a test device. A null builder or an empty list returns the
     * builder unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder,
                                                    List<String> hashes) {
        if (null != builder && !hashes.isEmpty()) {
            for (int i = 0, max = hashes.size(); i < max; ++i) {
                builder.addTestDevice(hashes.get(i));
            }
        }
        return builder;
    }

    /**
     * Marks one single id and nine listed ids as test devices. It then adds any ids from a
     * comma-separated string, so the caller gets one request carrying all of them.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        final List<String> hashes = Arrays.asList(
                "C39203941AC786B976B85F06ACEB89BE",
                "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70",
                "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"
        );
        builder = addTestDevices(builder, hashes);

        // Additional test device IDs, given as a comma-separated list
        final boolean hasExtraIds = !"3D7D2A50091212756D18B090BE683D75".isEmpty();
        if (hasExtraIds) {
            // The split drops whitespace around commas, so "a , b" yields ["a", "b"]. A string
            // with no comma yields a single id.
            final List<String> extraHashes = hasExtraIds
                    ? Arrays.asList("3D7D2A50091212756D18B090BE683D75".split("\\s*,\\s*"))
                    : new ArrayList<String>();
            builder = addTestDevices(builder, extraHashes);
        }
        return builder.build();
    }

    @Override
    protected int getState() {
        return InterstitialNetwork.ADMOB;
    }

    @Override
    protected boolean initializeInterstitial(Activity activity) {
        boolean result = false;
        if (null != activity) {
            new StringBuilder("initializeInterstitial - AdMob unitID").append(adUnitId);

            // The ad is built on the application context rather than on the activity passed in.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);

            if (null != interstitialAd) {
                if (!interstitialAd.isLoaded()) {
                    final AdRequest interstitialAdReq = buildAdRequest();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdOpened() {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                        }

                        @Override
                        public void onAdLoaded() {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                        }

                        @Override
                        public void onAdFailedToLoad(int errCode) {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                            // Dropping the failed ad makes isLoaded and tryShow report false until
                            // initializeInterstitial runs again.
                            interstitialAd = null;
                            onStop();
                        }

                        // Runs only if tryShow found the audio service. It unregisters the state
                        // receiver, then either asks the service to resume the stored item or,
                        // with no item, stops waiting for a pause. The stored activity is always
                        // cleared.
                        @Override
                        public void onAdClosed() {
                            interstitialAd = null;

                            Context context = activityContext;
                            if (null != context && audioServiceFound) {
                                unregisterStateReceiver(context);
                                if (null != currentItem) {
                                    Intent intent = new Intent("com.mivorio.dev137436.app270578.audio.action.PLAY_IF_PAUSED",
                                            null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev137436.app270578.extra.AUDIO_ITEM", currentItem);
                                    context.startService(intent);
                                    // Clearing the item stops a later close from resuming it a
                                    // second time.
                                    currentItem = null;
                                } else {
                                    waitingForPause = false;
                                }
                            }
                            activityContext = null;

                            onPause();
                        }
                    });
                    interstitialAd.loadAd(interstitialAdReq);
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void discard() {
        if (null != interstitialAd) {
            interstitialAd = null;
        }
    }

    @Override
    protected void onDismissed() {
        // Same effect as discard: the next show needs a fresh initializeInterstitial.
        if (null != interstitialAd) {
            interstitialAd = null;
        }
    }

    @Override
    protected boolean isLoaded() {
        // Both checks are needed because close, failure, discard and onDismissed all null the field.
        return null != interstitialAd && interstitialAd.isLoaded();
    }

    @Override
    protected boolean tryShow(Activity activity) {
        boolean result = false;

        new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);

        if (null != interstitialAd && interstitialAd.isLoaded()) {
            activityContext = activity;

            registerStateReceiver(activity);
            waitingForPause = true;
            final Intent service = new Intent("com.mivorio.dev137436.app270578.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class); // Explicit intent
            // startService returns null when no matching service exists.
            audioServiceFound = null != activity.startService(service);
            new StringBuilder("Audio service exists: ").append(audioServiceFound);
            // Undoing the setup when there is no service makes onAdClosed skip the receiver and
            // any resume.
            if (!audioServiceFound) {
                activityContext = null;
                waitingForPause = false;
                unregisterStateReceiver(activity);
            }

            // The ad is shown whether or not the audio service exists.
            interstitialAd.show();

            result = true;
        }

        return result;
    }
}
