/*
 * Web view that adds a horizontal scroll test for one direction. Both constructors only pass their
 * arguments on to the parent view.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollHorizontallyInDirection(int direction) {
        boolean result = false;
        int offset = computeHorizontalScrollOffset();
        // Scrollable span is range minus extent. When it is 0 the answer is false both ways. The
        // forward case stops one pixel early, so with span 600 an offset of 599 already reports
        // false.
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range != 0) {
            if (direction < 0) {
                if (offset > 0) {
                    result = true;
                }
            }
            else {
                if (offset < range - 1) {
                    result = true;
                }
            }
        }
        return result;
    }

}
