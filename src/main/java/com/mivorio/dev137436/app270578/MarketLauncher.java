package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store and web links. This is a Google Play build.
 */
public final class MarketLauncher {
    private MarketLauncher() {
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isAlternativeMarket() {
        return false;
    }

    /**
     * @return the Amazon id for a "details?id=&lt;package&gt;" sublink, or "" for any other.
     */
    public static String getAmazonId(String sublink) {
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    /**
     * @return the other store's link for the sublink; null, as this build targets no other store.
     */
    public static String getStoreLink(Context context, String sublink) {
        return null;
    }

    /**
     * Opens the app URI in the store app, or the web URI when no app handles it.
     */
    public static void openUrl(Context context, String appUri, String webUri) {
        try {
            openUrl(context, appUri);
        } catch (ActivityNotFoundException e) {
            openUrl(context, webUri);
        }
    }

    /**
     * @throws ActivityNotFoundException when nothing can view the URL.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
