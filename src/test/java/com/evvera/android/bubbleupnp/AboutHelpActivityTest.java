package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertTrue;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 52: About shows the app's version and, unlicensed, that this is the free version. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpActivityTest {

    @Test
    public void versionAndLicenceState() {
        AboutHelpActivity about = Robolectric.buildActivity(AboutHelpActivity.class).setup().get();

        String summary = about.findPreference("version").getSummary().toString();
        assertTrue(summary, summary.startsWith(AppUtils.getVersionName(about)));
        assertTrue(summary, summary.endsWith(about.getString(R.string.no_license_found_free_version)));
    }
}
