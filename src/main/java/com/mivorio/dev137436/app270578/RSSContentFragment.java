/*
 * Shows one feed item from arguments that newInstance packs and onCreateView reads back each time
 * the view is built. With openLinkInApp the WebView loads the item's link itself and follows every
 * link; otherwise it shows the given HTML and sends each tapped link to MarketLauncher, staying on
 * the item. The refresh menu item reloads whatever the WebView currently shows.
 */
package com.mivorio.dev137436.app270578;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One item of a feed: its title, date and content. The content is the item's HTML, or the linked
 * page itself when links open in the app; otherwise tapped links open in the browser.
 */
public class RSSContentFragment extends Fragment {

	/**
	 * Set in onCreateView; the refresh item reloads it.
	 */
	private ExtendedWebView webView;

	public static Fragment newInstance(String title, String link, String html, String friendlyDate, boolean openLinkInApp) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("html", html);
		args.putString("date", friendlyDate);
		args.putBoolean("openLinkInApp", openLinkInApp);
		RSSContentFragment fragment = new RSSContentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onOptionsItemSelected to receive the refresh item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		final boolean openLinkInApp = args.getBoolean("openLinkInApp");
		View page = inflater.inflate(R.layout.rss_content_page, container, false);
		((TextView) page.findViewById(R.id.title)).setText(args.getString("title"));
		((TextView) page.findViewById(R.id.date)).setText(args.getString("date"));
		webView = page.findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// False lets the WebView load the URL itself.
				if (openLinkInApp)
					return false;
				try {
					MarketLauncher.openUrl(getActivity(), url);
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
				}
				// True in both outcomes, so the WebView never leaves the item, even when no app
				// could open the link.
				return true;
			}
		});
		if (openLinkInApp)
			webView.loadUrl(args.getString("link"));
		else
			webView.loadDataWithBaseURL(args.getString("link"), args.getString("html"), "text/html", "utf-8", null);
		return page;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
