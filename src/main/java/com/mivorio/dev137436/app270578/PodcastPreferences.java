/*
 * Hosts the podcast preferences fragment in an AppCompat activity whose toolbar serves as the
 * action bar, with an Up button that closes the screen. Also offers a static reader for the
 * default play mode setting.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * This is the preference activity used to show a preference fragment for Podcasts
 */
public class PodcastPreferences  extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace puts a new fragment into the content container each time the activity is
        // created.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, returning to whatever started this activity; the item still passes to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The helper is told after the superclass has handled the stop.
        ActivityHelper.activityStopped(this);
    }

    /**
     * Reads the key that the fragment's list preference edits, defaulting to STREAM. The stored
     * value must be a PlayMode constant name or valueOf throws.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null)
            playMode = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        return playMode;
    }

}
