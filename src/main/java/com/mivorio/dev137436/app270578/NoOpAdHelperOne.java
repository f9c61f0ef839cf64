/*
 * Ad helper with nothing to show. It always reports not ready, every show call returns false and
 * leaves the views alone, and getPriority returns zero.
 */
package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdHelperOne extends AdHelperBase {
    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean showIn(Activity activity, View containerView) {
        return false;
    }

    @Override
    public boolean showInGroup(Activity activity, ViewGroup container, int position) {
        return false;
    }

    @Override
    protected int getPriority() {
        return 0;
    }
}
