package com.mivorio.dev137436.app270578;

import android.content.Context;

import java.util.Arrays;

/**
 * A module's place in the home screen's list (R.array.activity_000_classes) and its title.
 */
public final class ColorHelper {
    private ColorHelper() {
    }

    /**
     * @return the index of the given activity's class in the home list, or -1.
     */
    public static int getModuleIndex(Context context) {
        return getModuleIndex(context, context.getClass().getName());
    }

    /**
     * @return the index of the named class in the home list, or -1.
     */
    public static int getModuleIndex(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /**
     * @return the title of the module at index (its &lt;SimpleName&gt;_activity_title string), or the
     * app's name for an index that names no module.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            String simpleName = classNames[index].substring(classNames[index].lastIndexOf('.') + 1);
            int id = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
