/*
 * Opens the store page named by the Market26336_sublink string resource. It builds the link in one
 * of three forms, depending on which store MarketLauncher reports, and hands an app uri and a web
 * uri to MarketLauncher.openUrl.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.widget.Toast;

public class Market26336 {

    public void runIntent(final Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market26336_sublink);

        if (MarketLauncher.isAmazon()) {
            String amazonId = MarketLauncher.getAmazonId(sublink);
            // An empty id from getAmazonId opens nothing and shows a short toast instead.
            if (amazonId.length() > 0) {
                MarketLauncher.openUrl(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternativeMarket()) {
            String uri = MarketLauncher.getStoreLink(context, sublink);
            // A null or empty link opens nothing and, unlike the Amazon branch, shows no toast.
            if (uri != null && !uri.equals("")) {
                MarketLauncher.openUrl(context, uri, uri);
            }
        } else {
            String market_uri = "market://" + sublink;
            String market_web_uri = sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink :
                    (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink
                            : "http://play.google.com/store/" + sublink);
            MarketLauncher.openUrl(context, market_uri, market_web_uri);
        }

    }
}
