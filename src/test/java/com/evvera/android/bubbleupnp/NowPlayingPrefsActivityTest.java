package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A validated setting refuses a value out of its range and takes one inside it. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingPrefsActivityTest {

    @Test
    public void seekDurationOutOfRangeIsRefused() {
        NowPlayingPrefsActivity activity = Robolectric.buildActivity(NowPlayingPrefsActivity.class).setup().get();
        Preference seek = activity.findPreference("next_seek_duration");

        assertFalse(seek.getOnPreferenceChangeListener().onPreferenceChange(seek, "2"));
        assertFalse(seek.getOnPreferenceChangeListener().onPreferenceChange(seek, "ten"));
        assertTrue(seek.getOnPreferenceChangeListener().onPreferenceChange(seek, "30"));
    }

    /**
     * The volume bar and stop button the user chose stay so when the app starts again (a new
     * process); so do the engine's exit on inactivity and the tabs hidden on scroll.
     */
    @Test
    public void choicesSurviveAStart() throws Exception {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        boolean stopButton = !BubbleUpnpApp.getInstance2().isStopButtonShownByDefault();
        prefs.edit().putString("show_volume_bar_mode", "landscape_only").putBoolean("show_stop_button", stopButton)
                .putInt("startup_counter", 1).putString("kill_on_inactivity", "5").putBoolean("hide_bottom_tabs_on_scroll_down", true).commit();
        java.lang.reflect.Field startupDone = MainTabActivity.class.getDeclaredField("startupDone");
        startupDone.setAccessible(true);
        startupDone.set(null, false);
        try (MainScreen screen = new MainScreen(new android.content.Intent(android.content.Intent.ACTION_MAIN))) {
            assertTrue((Boolean) startupDone.get(null));
            org.junit.Assert.assertEquals("landscape_only", prefs.getString("show_volume_bar_mode", null));
            org.junit.Assert.assertEquals(stopButton, prefs.getBoolean("show_stop_button", !stopButton));
            org.junit.Assert.assertEquals(5, ControlPrefsActivity.getKillOnInactivity(screen.activity));
            assertTrue(DisplayPrefsActivity.isHideBottomTabsOnScrollDown());
        }
    }
}
