package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner network. ActivityHelper tries the helpers by priority, highest first.
 */
public abstract class AdHelperBase {
    protected abstract boolean isReady();

    protected abstract boolean showIn(Activity activity, View containerView);

    public abstract boolean showInGroup(Activity activity, ViewGroup container, int position);

    protected abstract int getPriority();
}
