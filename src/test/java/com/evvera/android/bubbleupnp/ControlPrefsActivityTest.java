package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 51: a setting changed on its screen takes effect; an unlicensed app keeps start-on-boot off. */
@RunWith(RobolectricTestRunner.class)
public class ControlPrefsActivityTest {

    @Test
    public void directShareSettingSwitchesTheService() {
        ControlPrefsActivity activity = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();

        // The licence table: start on boot needs the full version.
        assertFalse(activity.findPreference("local_renderer_start_on_boot").isEnabled());

        ((CheckBoxPreference) activity.findPreference("direct_share")).setChecked(false);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, ChooserTargetService.class)));
    }

    /** Issue 28: the screen shows what the code does: direct share on by default, IMDb pages in the app's web view (value 1). */
    @Test
    public void showsTheSettingsTheCodeUses() {
        ControlPrefsActivity activity = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();
        assertTrue(((CheckBoxPreference) activity.findPreference("direct_share")).isChecked());
        assertEquals("Internal web browser", ((ListPreference) activity.findPreference("view_on_imdb")).getEntry());
    }
}
