package com.evvera.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Job 56: an error the app logs becomes a crash report, built with the app's custom data. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void loggedErrorIsStoredAsReport() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "acra-reports");
        FileUtils.deleteQuietly(dir);

        BaseApplication.logError(new IllegalStateException("renderer went away"));

        File[] reports = dir.listFiles();
        assertEquals(1, reports.length);
        String report = FileUtils.readFileToString(reports[0], StandardCharsets.UTF_8);
        assertTrue(report, report.contains("renderer went away"));
        assertTrue(report, report.contains("MemoryClass"));
    }
}
