/*
 * Settings screen and static accessors for the now playing view. Player code reads each setting
 * through the static getters, which fall back to defaults that may depend on screen size or on the
 * app, and list-type strings are turned into int modes through the static maps. While resumed, the
 * screen listens for preference changes, refreshes summaries and enabled states, and flags
 * MainTabActivity for restart when a display setting changes.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.android.utils.IntRangeValidator;
import com.real1.bebin2tv.R;

import java.util.HashMap;
import java.util.logging.Logger;

public class NowPlayingPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger log = Logger
            .getLogger(NowPlayingPrefsActivity.class.getName());

    /**
     * Each map turns a stored list-preference string into the int mode the getters return; no
     * scale string maps to 2.
     */
    private static HashMap<String, Integer> scaleModes = new HashMap<String, Integer>();
    private static HashMap<String, Integer> volumeBarModes = new HashMap<String, Integer>();
    private static HashMap<String, Integer> volumeControlTypes = new HashMap<String, Integer>();

    static {
        volumeBarModes.put("off", 0);
        volumeBarModes.put("on", 1);
        volumeBarModes.put("landscape_only", 2);

        scaleModes.put("off", 0);
        scaleModes.put("on", 1);
        scaleModes.put("portrait_only", 3);
        scaleModes.put("keep_aspect_ratio", 4);

        volumeControlTypes.put("button", 0);
        volumeControlTypes.put("slider", 1);
    }

    public static String getReplayGainMode() {
        return getPrefs().getString("replaygain_mode", "drop");
    }

    public static void setReplayGainMode(String mode) {
        // commit writes synchronously, so a read right after sees the new mode.
        getPrefs().edit()
                .putString("replaygain_mode", mode)
                .commit();
    }

    private static boolean isShowStopButtonDefault() {
        return BubbleUpnpApp.getInstance2().isStopButtonShownByDefault();
    }

    public static boolean isShowStopButton() {
        return getPrefs().getBoolean("show_stop_button", isShowStopButtonDefault());
    }

    public static boolean isShowSeekThumb() {
        return getPrefs().getBoolean("show_seek_thumb", false);

    }

    /**
     * Large and extra-large screens default to keeping the aspect ratio, all other screens to
     * "on".
     */
    public static String getDefaultScaleMode() {
        if (!DisplayUtils.isLargeScreen() && !DisplayUtils.isXLargeScreen()) {
            return "on";
        } else {
            return "keep_aspect_ratio";
        }
    }

    public static int getScaleCoverMode(Activity activity) {
        String str = PreferenceManager.getDefaultSharedPreferences(activity).getString("scale_cover_to_fit_new", getDefaultScaleMode());
        // The stored string must be a key of scaleModes: a missing key gives null, which cannot be
        // unboxed to int.
        return scaleModes.get(str);
    }

    public static boolean isCoverScaleFullscreen(Activity activity) {
        int mode = getScaleCoverMode(activity);
        // Modes 1 and 4 are fullscreen on every device and mode 3 only off tablets; for example
        // "portrait_only" is 3, so a tablet gets false for it.
        return (mode == 1 || mode == 4 || (mode == 3 && !DisplayUtils.isTablet(activity)));
    }

    public static boolean isUpnpavSubtitlesEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).getBoolean("enable_upnpav_subtitles", true);
    }

    public static void setUpnpavSubtitlesEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).edit().putBoolean("enable_upnpav_subtitles", enabled).commit();
    }

    public static String getVolumeBarModeDefault(Context context) {
        // Wide screens show the volume bar by default, other screens hide it.
        if (DisplayUtils.isWideScreen())
            return "on";
        else
            return "off";
    }

    public static int getVolumeBarMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("show_volume_bar_mode", getVolumeBarModeDefault(context));
        // Same rule as the scale mode: the stored string must be one of the volumeBarModes keys.
        return volumeBarModes.get(mode);
    }

    public static boolean isShowAlbumDefault(Context context) {
        return false;
    }

    public static boolean isShowAlbum(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_album", isShowAlbumDefault(context));
    }

    public static boolean isShowTechnicalInfo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_technical_info", true);
    }

    public static boolean isSwipeVolume(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("swipe_volume", true);
    }

    public static boolean isForceCoverRefresh(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_cover_refresh", false);
    }

    public static boolean isShowRemainingTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_remaining_time", true);
    }

    public static boolean isVolumeBarShown(Activity activity) {
        int mode = getVolumeBarMode(activity);
        // Mode 1 always shows the bar, mode 2 ("landscape_only") only when DisplayUtils.isTablet
        // is true, and mode 0 never.
        return (mode == 1 ||
                (mode == 2 && DisplayUtils.isTablet(activity)));
    }

    public static int getTapCoverAction(Context context) {
        // List preferences store strings, so the value is kept as text and parsed; the default 3
        // is also what MyBackupAgent writes after a restore.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tap_cover_action", String.valueOf(3)));
    }

    public static int getLongPressCoverAction(Context context) {
        // Default 5, the value MyBackupAgent writes for restored long-press actions 1 and 2.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("long_press_cover_action", String.valueOf(5)));
    }

    public static int getVolumeControlType(Context context) {
        String str = PreferenceManager.getDefaultSharedPreferences(context).getString("volume_control_type", context.getString(R.string.volume_control_type_default));
        Integer volumeControlType = volumeControlTypes.get(str);
        // Unlike the other mode maps, an unknown string here falls back to 1, the slider.
        return volumeControlType != null ? volumeControlType : 1;
    }

    public static boolean isNextPrevButtonsDoSeek(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("next_prev_buttons_do_seek", false);
    }

    public static int getPrevSeekDuration(Context context) {
        // Stored as text by an EditTextPreference; typed values are limited to 5 through 600 by
        // the validator bound in onCreate.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("prev_seek_duration", context.getString(R.string.default_prev_seek_duration)));
    }

    public static int getNextSeekDuration(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("next_seek_duration", context.getString(R.string.default_next_seek_duration)));
    }

    public static boolean isKeepScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keep_screen_on", true);
    }

    /**
     * Writes the computed defaults into the caller's editor for keys not yet stored, so once
     * committed, later reads return the stored value instead of re-running the screen checks; the
     * caller must commit the editor.
     */
    public static void putUiDefaults(Context context, SharedPreferences.Editor editor) {
        // a value the user chose stays
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("scale_cover_to_fit_new"))
            editor.putString("scale_cover_to_fit_new", getDefaultScaleMode());
        if (!prefs.contains("show_volume_bar_mode"))
            editor.putString("show_volume_bar_mode", getVolumeBarModeDefault(context));
        if (!prefs.contains("show_album"))
            editor.putBoolean("show_album", isShowAlbumDefault(context));
        if (!prefs.contains("show_stop_button"))
            editor.putBoolean("show_stop_button", isShowStopButtonDefault());
    }

    @SuppressWarnings("deprecation")
    private void updatePreferenceStates() {

        AppUtils.updateListSummary(findPreference("show_volume_bar_mode"));
        AppUtils.updateListSummary(findPreference("volume_control_type"));
        // The control type setting is enabled only while isVolumeBarShown holds for this screen.
        findPreference("volume_control_type").setEnabled(isVolumeBarShown(this));

        AppUtils.updateListSummary(findPreference("scale_cover_to_fit_new"));

        AppUtils.updateListSummary(findPreference("tap_cover_action"));
        AppUtils.updateListSummary(findPreference("long_press_cover_action"));

        ((EditTextPreference) findPreference("prev_seek_duration")).setSummary(String.format(
                getString(R.string.summary_prev_seek_duration), getPrevSeekDuration(this)));

        ((EditTextPreference) findPreference("next_seek_duration")).setSummary(String.format(
                getString(R.string.summary_next_seek_duration), getNextSeekDuration(this)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.now_playing);
        addPreferencesFromResource(R.xml.now_playing_prefs);

        // Limits typed seek steps to the range 5 to 600.
        AppUtils.bindPreferenceValidator((EditTextPreference) findPreference("prev_seek_duration"), new IntRangeValidator(5, 600));
        AppUtils.bindPreferenceValidator((EditTextPreference) findPreference("next_seek_duration"), new IntRangeValidator(5, 600));
    }

    @Override
    protected void onPause() {
        log.info("onPause");
        super.onPause();
        // The listener is held only between onResume and onPause, so changes while paused do not
        // reach this screen's views.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        log.info("onResume");
        super.onResume();

        // Refreshing before registering picks up any changes made while the screen was paused.
        updatePreferenceStates();

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences,
            String key) {

        // Changes to these display keys mark MainTabActivity for restart through
        // setRestartMainTabActivity; other keys only refresh this screen.
        if ("scale_cover_to_fit_new".equals(key) ||
                "show_volume_bar_mode".equals(key) ||
                "volume_control_type".equals(key) ||
                "show_stop_button".equals(key) ||
                "show_seek_thumb".equals(key) ||
                "show_album".equals(key)

            )
            setRestartMainTabActivity(true);

        AppUtils.updateListSummary(findPreference(key));
        // A full refresh follows because one change can alter another preference's state, such as
        // the volume bar mode enabling the control type entry.
        updatePreferenceStates();
    }
}
