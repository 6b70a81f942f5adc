package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 51: a validated setting refuses a value out of its range and takes one inside it. */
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
}
