package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the theme passed in "ThemeResourceId", the subclass's layout and its
 * toolbar, and sends Up to the home screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the home screen lists an activity, so that Up from it leads back there.
     */
    public static class ParentChecker {
        /**
         * @param style the home screen's style the caller expects; this app has only the material
         *              list.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // -1: no colours from an image, so the screens keep their theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.activityStopped(this);
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Colours taken from an image for the toolbar; -1 means none, keep the theme's.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void onToolbarColorsReady(int primaryColor, int primaryColorDark) {
    }

    public ItemBindingProvider getItemBindingUtils() {
        return null;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void setToolbarTitle(CharSequence title) {
        setTitle(title);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Toolbar colours are never taken from an image here.
     */
    protected boolean isAutomaticBackgroundColorEnabled(Context context) {
        return false;
    }

    protected boolean usingToolbarColorsFromTheme() {
        return true;
    }

    protected void onToolbarColorsFromTheme() {
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
        int primary = colors.getColor(0, 0);
        int primaryDark = colors.getColor(1, 0);
        colors.recycle();
        onToolbarColorsReady(primary, primaryDark);
    }
}
