/*
 * A WebView that acts as a nested scrolling child, so a scrolling parent can take part of each
 * vertical drag. Every NestedScrollingChild method delegates to a NestedScrollingChildHelper made
 * in each constructor, using the touch scroll type where a type is passed. onTouchEvent starts a
 * nested scroll on down and offers each move to the parent before and after the view's own scroll.
 * It stops on up, cancel or a second pointer, and always hands WebView a copy of the event shifted
 * by how far the parent has moved the view.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Y of the previous event in view coordinates, corrected for any shift the parent applied, so
     * the next delta is measured from the same place.
     */
    private int lastTouchY;
    /**
     * Filled by dispatchNestedPreScroll; index 1 is the part of deltaY the parent consumed.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Filled by both dispatches with how far the view moved in its window; index 1 is the vertical
     * shift.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Total vertical shift the parent has applied since ACTION_DOWN, added to every copied event
     * so WebView sees steady coordinates while the view itself moves.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled runs, because that method delegates
     * to it.
     */
    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        // A copy, so it can be shifted by what the parent consumed without changing ev.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);

        int action = ev.getActionMasked();

        // Reset at the start of each gesture so a shift from the previous gesture is not applied.
        if (action == MotionEvent.ACTION_DOWN) nestedOffsetY = 0;

        int eventY = (int) ev.getY();
        trackedEvent.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(trackedEvent);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: a previous Y of 500 and a current Y of 480
                // give 20.
                int deltaY = lastTouchY - eventY;

                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent took 8 of 20, only 12 remain for the view and for the next
                    // dispatch.
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // Scroll to follow the motion event
                int oldY = getScrollY();
                lastTouchY = eventY - scrollOffset[1];
                // Scroll cannot go above 0: oldY 5 and deltaY -12 give newScrollY 0, so -5 is
                // consumed here and -7 is left over for the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyUnconsumed = deltaY - (newScrollY - oldY);

                if (dispatchNestedScroll(
                        0, newScrollY - oldY, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                result = super.onTouchEvent(trackedEvent);
                break;

            // A second finger going down or up ends the nested scroll, the same as up and cancel.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                result = super.onTouchEvent(trackedEvent);
                break;
        }
        // The copy from obtain is recycled after the switch so that it is released on every path,
        // including actions the switch ignores.
        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
