package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the toolbar style a theme attribute (R.attr.toolbar_theme) names.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * @return the resource id the theme gives the attribute, or 0.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the style's text and accent colours, for getTextColor or getAccentColor.
     */
    public static TypedArray obtainStyle(Context context, int style) {
        return context.obtainStyledAttributes(style, new int[]{android.R.attr.textColorPrimary, R.attr.colorAccent});
    }

    public static int getTextColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    public static int getAccentColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }
}
