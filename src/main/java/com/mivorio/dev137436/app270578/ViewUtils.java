package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static helpers for views and screen size. Not meant to be instantiated.
 */
public final class ViewUtils {

    /**
     * Tries to replace the given view inside its ViewGroup with a view inflated from the given layout.
     *
     * @param old      The view to be replaced. May be null.
     * @param replacer The layout resource to inflate as the replacement.
     * @return The inflated replacer view object or null, if the replacing could not take place.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static View replaceWithLayout(final View old,
                                         final int replacer) {
        if (null != old) {
            final Context context = old.getContext();
            final LayoutInflater replacerInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null != replacerInflater) {
                // If old has no parent, nothing is changed and null is returned.
                final ViewGroup holder = (ViewGroup) old.getParent();
                if (null != holder) {
                    // The index is read before removal, because removeView drops it. The
                    // replacement then takes the same slot among its siblings.
                    final int oldIndex = holder.indexOfChild(old);
                    holder.removeView(old);
                    // attachToRoot is false so that addView below places the view at oldIndex. The
                    // holder is still passed so the inflated view gets its layout params.
                    final View result = replacerInflater.inflate(replacer, holder, false);
                    holder.addView(result, oldIndex);
                    return result;
                }
            }
        }
        return null;
    }

    public static final class ScreenSizes {
        /**
         * @param context The context from which to read the display metrics
         * @return true for small screen devices, false for normal screen devices or when no context is given.
         */
        public static boolean isSmallScreen(Context context) {
            DisplayMetrics metrics = new DisplayMetrics();
            if (null != context) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                } else {
                    Resources resources = context.getResources();
                    metrics = new DisplayMetrics();
                    if (null != resources) {
                        metrics = resources.getDisplayMetrics();
                    }
                }
            }
            // True only with a context, metrics and a height of at most 500 raw pixels. For
            // example, 480 gives true and 800 gives false.
            return !(context == null || metrics == null || metrics.heightPixels > 500);
        }
    }

    @SuppressWarnings("unused")
    public static final class Mode {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;

        protected Mode() {}

        @SuppressWarnings("UnusedDeclaration")
        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return VALUES.clone();
        }

        private static final int[] VALUES = {FIRST, SECOND, THIRD};
    }
}
