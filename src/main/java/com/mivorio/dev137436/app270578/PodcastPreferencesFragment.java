package com.mivorio.dev137436.app270578;

import android.content.SharedPreferences;
import android.os.Message;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Podcast preference fragment.
 * NOTE: This needs to be public and have a constructor with no params
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // a_4 must already be set, which is why the message asks for super.onCreate to run first.
        if (this.a_4 != null) {
            PreferenceScreen newScreen = this.a_4.a(d_3, this.a_4.c_3);
            boolean result = false;
            // The old screen is only swapped out and released when the new one differs from it.
            if (newScreen != this.a_4.c_3) {
                if (this.a_4.c_3 != null) {
                    this.a_4.c_3.l();
                }
                this.a_4.c_3 = newScreen;
                result = true;
            }
            if (result && (newScreen != null)) {
                b = true;
                if (c_3 && !e.hasMessages(1)) {
                    Message msg = e.obtainMessage(1);
                    msg.sendToTarget();
                }
            }
            // The DEFAULT_PLAY_MODE preference must exist and be a ListPreference. onResume uses
            // this field without a null check.
            playModePreference = (ListPreference) this.a_4.c_3.b("DEFAULT_PLAY_MODE");
        } else {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This unregisters the listener registered in onResume, so no changes are handled while
        // the fragment is paused.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast selects the summary overload rather than the String one
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no matching preference gives null, which fails the instanceof test and is
        // ignored. Preferences of other types are left unchanged.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
