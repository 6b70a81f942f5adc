/*
 * Exposes the Android media library settings as static readers and hosts the screen that edits
 * them. Each reader returns a boolean from the default shared preferences, and a missing key
 * counts as enabled. While the screen is resumed it listens for changes: turning the library
 * switch on or off enables or disables the music, video and image toggles, and any other change
 * shows a restart toast. The listener exists only between onResume and onPause, so onResume syncs
 * the toggles again to catch changes made while paused.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

public class AndroidLibraryPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger log = Logger.getLogger(AndroidLibraryPrefsActivity.class.getName());

    public static boolean isAndroidLibraryEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("android_library_enable", true);
    }

    public static boolean isLocalImageEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("local_enable_image", true);
    }

    public static boolean isLocalMusicEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("local_enable_music", true);
    }

    public static boolean isLocalVideoEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("local_enable_video", true);
    }

    private void syncLocalMediaEnabled() {
        // Reads the stored value, not the on-screen switch, so calling this from onResume picks up
        // changes made while the listener was removed.
        boolean enabled = isAndroidLibraryEnabled(this);

        // enable/disable the music, video and image preferences
        // depending on the Android library setting

        AppUtils.setPreferenceEnabledByKey(this, "local_enable_music", enabled);
        AppUtils.setPreferenceEnabledByKey(this, "local_enable_video", enabled);
        AppUtils.setPreferenceEnabledByKey(this, "local_enable_image", enabled);
    }

    /**
     * Returns 2048 (bit 11) when the library is enabled or the key is unset, else 0; it reads
     * through getPrefs, so callers need no Context.
     */
    public static int getContentFlag() {
        return (getPrefs().getBoolean("android_library_enable", true)) ? (1<<11) : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.android_media_library);
        addPreferencesFromResource(R.xml.android_library_prefs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncing before registering makes the dependent toggles match the stored switch before
        // any change events arrive.
        syncLocalMediaEnabled();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("android_library_enable")) {
            syncLocalMediaEnabled();
        } else {
            // Only the library switch is handled in place; every other key here needs an app
            // restart to take effect.
            showRestartAppToast();
        }
    }


}
