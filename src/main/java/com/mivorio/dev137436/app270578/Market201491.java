/*
 * Opens the store page named by a sublink string resource. It picks Amazon app and web links, an
 * alternative market's link, or a market scheme link with a Play web address as the second
 * argument.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.widget.Toast;

public class Market201491 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market201491_sublink);
        if (MarketLauncher.isAmazon()) {
            String amazonId = MarketLauncher.getAmazonId(sublink);
            // An empty Amazon id shows a toast instead of opening anything.
            if (amazonId.length() > 0) {
                MarketLauncher.openUrl(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternativeMarket()) {
            String link = MarketLauncher.getStoreLink(context, sublink);
            // A null or empty alternative-market link does nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketLauncher.openUrl(context, link, link);
            }
        } else {
            // The web address depends on the sublink's prefix. "details?" and "developer?" go
            // under the store apps path over http, "dev?" goes under the same path over https, and
            // anything else goes directly under the store path.
            MarketLauncher.openUrl(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
        }
    }
}
