/*
 * Starts the About screen under Robolectric and checks two of its preferences. The version entry's
 * summary must begin with the app's version name and end with the free-version text. Clicking the
 * changelog entry must launch an activity whose "text" extra names an asset page that mentions the
 * current version. The helper turns that launched intent back into an asset path and reads the
 * page from the app's assets.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About shows the app's version and, unlicensed, that this is the free version. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpActivityTest {

    @Test
    public void versionAndLicenceState() {
        AboutHelpActivity about = Robolectric.buildActivity(AboutHelpActivity.class).setup().get();

        // Only the start and end are checked, so whatever joins the version to the licence text
        // may change without breaking the test.
        String summary = about.findPreference("version").getSummary().toString();
        assertTrue(summary, summary.startsWith(AppUtils.getVersionName(about)));
        assertTrue(summary, summary.endsWith(about.getString(R.string.no_license_found_free_version)));
    }

    /** About › Changelog opens the changelog the build ships. */
    @Test
    public void changelogIsShipped() throws Exception {
        AboutHelpActivity about = Robolectric.buildActivity(AboutHelpActivity.class).setup().get();
        Preference changelog = about.findPreference("changelog");
        // The listener is called directly rather than through a click on the row, and it must
        // leave a started activity behind for openedAssetPage to read.
        changelog.getOnPreferenceClickListener().onPreferenceClick(changelog);
        assertTrue(openedAssetPage(about).contains(AppUtils.getVersionName(about)));
    }

    /** The asset page (file:///android_asset/...) that activity opened last in the web view. */
    static String openedAssetPage(Activity activity) throws Exception {
        // getNextStartedActivity consumes the intent, so a second call in the same test would see
        // the next launch or null.
        String page = shadowOf(activity).getNextStartedActivity().getStringExtra("text");
        try (InputStream in = activity.getAssets().open(page.replace("file:///android_asset/", ""))) {
            return new String(in.readAllBytes());
        }
    }
}
