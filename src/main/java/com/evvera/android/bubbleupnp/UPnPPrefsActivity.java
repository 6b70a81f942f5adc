/*
 * Stores the UPnP action timeout as a string preference in seconds, exposes it in milliseconds,
 * and pushes it into UpnpAction. The screen loads the preference XML, limits the timeout entry to
 * 5–300, and shows the current value as its summary. While the screen is resumed, a
 * shared-preference listener reapplies and redisplays the timeout whenever that key changes; the
 * listener is removed on pause.
 */
package com.evvera.android.bubbleupnp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.evvera.android.utils.IntRangeValidator;
import com.real1.bebin2tv.R;

import java.util.Locale;

import app.upnp.dlna.action.UpnpAction;

/**
 * App-wide UPnP tweaks: the timeout of UPnP actions, saved in seconds under
 * "upnp_action_timeout" and handed to UpnpAction for the actions created afterwards.
 */
public class UPnPPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final int DEFAULT_ACTION_TIMEOUT_SEC = 30;

    /**
     * In milliseconds.
     */
    public static int getActionTimeout() {
        // The saved string is parsed as seconds and scaled, so "45" gives 45000; with nothing
        // saved, the default 30 gives 30000.
        return Integer.parseInt(getPrefs().getString("upnp_action_timeout", String.valueOf(DEFAULT_ACTION_TIMEOUT_SEC))) * 1000;
    }

    /**
     * Puts the saved timeout in force (at startup and on each change).
     */
    public static void applyActionTimeout() {
        // Divides back to seconds, so a saved 45 reaches UpnpAction as 45.
        UpnpAction.setDefaultTimeoutSeconds(getActionTimeout() / 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("UPnP tweaks");
        addPreferencesFromResource(R.xml.upnp_prefs);
        com.evvera.android.utils.AppUtils.bindPreferenceValidator((EditTextPreference) findPreference("upnp_action_timeout"), new IntRangeValidator(5, 300));
        updateActionTimeoutSummary();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void updateActionTimeoutSummary() {
        Preference pref = findPreference("upnp_action_timeout");
        if (pref != null)
            pref.setSummary(String.format(Locale.ROOT, "%d s", getActionTimeout() / 1000));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("upnp_action_timeout".equals(key)) {
            applyActionTimeout();
            updateActionTimeoutSummary();
        }
    }
}
