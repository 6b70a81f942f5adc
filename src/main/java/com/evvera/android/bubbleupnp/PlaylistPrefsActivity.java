/*
 * Exposes static getters and setters for playlist-related boolean settings and hosts the screen
 * that edits them. Getters read either the inherited getPrefs() store or the default shared
 * preferences of a supplied Context, and return a fixed default when the key is absent. Setters
 * write back with commit(), which is synchronous. While the screen is resumed it listens for
 * preference changes and refreshes the summary of the changed row. Listening starts in onResume
 * and stops in onPause, so changes made while the screen is paused do not reach it.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

public class PlaylistPrefsActivity extends BasePreferenceActivity implements
        OnSharedPreferenceChangeListener {

    private final static Logger log = Logger
            .getLogger(PlaylistPrefsActivity.class.getName());


    /**
     * Defaults to true, so clearing asks for confirmation until the user turns this off.
     */
    public static boolean isConfirmClearPlaylist() {
        return getPrefs().getBoolean("confirm_clear_playlist", true);
    }

    public static void setConfirmClearPlaylist(boolean confirm) {
        // commit() writes synchronously, so the new value is stored before this returns.
        getPrefs().edit().putBoolean("confirm_clear_playlist", confirm).commit();
    }

    /**
     * Reads the same key name through a caller-supplied Context instead of getPrefs(); an absent
     * key reads as true.
     */
    public static boolean isConfirmReplacePlaylist(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("confirm_replace_playlist", true);
    }

    public static void setConfirmReplacePlaylist(Context context, boolean confirm) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirm_replace_playlist", confirm).commit();
    }
    /**
     * An absent key reads as false, so the cursor stays put unless the user enables this.
     */
    public static boolean isCursorFollowsPlayback(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cursor_follows_playback", false);
    }

    public static boolean isPlaylistShowTrackPosition() {
        return getPrefs().getBoolean("playlist_show_track_position", false);
    }

    public static boolean isPlaylistPlayDisplaysNowPlaying(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playlist_play_displays_now_playing", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.playlist);
        addPreferencesFromResource(R.xml.playlist_prefs);


        // The title and summary come from format strings with the now-playing label substituted
        // in; the null check skips this when the layout has no such row.
        Preference pref = findPreference("playlist_play_displays_now_playing");
        if (pref != null) {
            pref.setTitle(getString(R.string.play_displays_now_playing, getString(R.string.now_playing)));
            pref.setSummary(getString(R.string.play_displays_now_playing_summary, getString(R.string.now_playing)));
        }

        pref = findPreference("cursor_follows_playback");
        if (pref != null) {
            pref.setSummary(getString(R.string.cursor_follows_playback_summary, getString(R.string.playlist)));
        }
    }

    @Override
    protected void onPause() {
        log.info("onPause");
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        log.info("onResume");
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Every change in the store lands here, including keys with no row on this screen, in
        // which case findPreference returns null and that value is passed on as is.
        Preference pref = findPreference(key);
        AppUtils.updateListSummary(pref);
    }

}
