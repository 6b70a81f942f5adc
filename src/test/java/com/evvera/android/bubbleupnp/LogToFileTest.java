/*
 * Checks that ticking the log_to_file preference sends java.util.logging output to a text file in
 * the public Documents folder. The preference is unticked again at the end so logging does not
 * stay switched on for later tests in the same JVM.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.preference.CheckBoxPreference;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/** Turning on "log to file" writes the app's log to <Documents>/<package>_log.txt. */
@RunWith(RobolectricTestRunner.class)
public class LogToFileTest {

    @Test
    public void logGoesToTheDocumentsFolder() throws Exception {
        // Granted before the settings screen is built, so the storage permission is already in
        // place when logging to a file is switched on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ControlPrefsActivity activity = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();

        ((CheckBoxPreference) activity.findPreference("log_to_file")).setChecked(true);
        Logger.getLogger(LogToFileTest.class.getName()).info("renderer selected: Kitchen");

        // The file name is built from the package name, so the check follows whatever package the
        // build uses.
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), activity.getPackageName() + "_log.txt");
        String text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("renderer selected: Kitchen"));
        ((CheckBoxPreference) activity.findPreference("log_to_file")).setChecked(false);
    }
}
