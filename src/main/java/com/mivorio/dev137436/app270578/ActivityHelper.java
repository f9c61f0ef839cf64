package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Banner ads of a screen.
 */
public final class ActivityHelper {
    private static final List<AdHelperBase> helpers = Arrays.<AdHelperBase>asList(
            new NoOpAdHelperOne(), new NoOpAdHelperTwo(), new NoOpAdHelperThree(), new NoOpAdHelperFour());

    static {
        Collections.sort(helpers, new Comparator<AdHelperBase>() {
            @Override
            public int compare(AdHelperBase a, AdHelperBase b) {
                return b.getPriority() - a.getPriority();
            }
        });
    }

    private ActivityHelper() {
    }

    /**
     * Shows a banner in the layout from the first ready helper; with none, the layout is hidden.
     */
    public static void setupAds(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        for (AdHelperBase helper : helpers) {
            if (helper.isReady() && helper.showIn(activity, layout)) {
                return;
            }
        }
        layout.setVisibility(View.GONE);
    }

    /**
     * Nothing is kept per activity, so there is nothing to release.
     */
    public static void activityStopped(Activity activity) {
    }

    /**
     * No screen follows the interstitial's state.
     */
    public static void notifyStateChanged() {
    }
}
