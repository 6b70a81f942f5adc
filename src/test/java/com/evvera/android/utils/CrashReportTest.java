/*
 * Checks the app's crash reporting. An error passed to BaseApplication.logError must be written at
 * once as one report file under acra-reports, holding its message and the MemoryClass field. With
 * the send_crash_reports setting unticked, an uncaught exception on another thread must leave no
 * report. Each test deletes the report directory first, so only its own reports are counted.
 */
package com.evvera.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import com.evvera.android.bubbleupnp.ControlPrefsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** An error the app logs becomes a crash report, built with the app's custom data. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void loggedErrorIsStoredAsReport() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "acra-reports");
        FileUtils.deleteQuietly(dir);

        BaseApplication.logError(new IllegalStateException("renderer went away"));

        File[] reports = dir.listFiles();
        // The count is checked right after logError returns, so the report must be on disk before
        // that call finishes.
        assertEquals(1, reports.length);
        String report = FileUtils.readFileToString(reports[0], StandardCharsets.UTF_8);
        assertTrue(report, report.contains("renderer went away"));
        assertTrue(report, report.contains("MemoryClass"));
    }

    /** With "Send crash reports" unticked in the settings, an uncaught crash is not reported either. */
    @Test
    public void uncaughtCrashIsNotReportedWithCrashReportsOff() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "acra-reports");
        FileUtils.deleteQuietly(dir);
        ControlPrefsActivity settings = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("send_crash_reports")).setChecked(false);
        try {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("renderer went away");
            });
            crash.start();
            // join waits until the thread, and so its uncaught exception, has finished before the
            // directory is checked; a missing directory and an empty one both pass.
            crash.join();
            assertFalse(dir.exists() && dir.list().length > 0);
        } finally {
            // Turns reporting back on, so later tests in the same process start with it enabled
            // even if the assertion failed.
            BaseApplication.setReportErrors(true);
        }
    }
}
