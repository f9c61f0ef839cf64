package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that lets a page's ExtendedWebView scroll sideways before it turns the page.
 */
public class WebViewPager extends ViewPager {

	public WebViewPager(Context context) {
		super(context);
	}

	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ExtendedWebView)
			return ((ExtendedWebView) v).canScrollHorizontallyInDirection(-dx);
		return super.canScroll(v, checkV, dx, x, y);
	}
}
