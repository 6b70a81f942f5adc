/*
 * Points a CacheClearPreference at a temporary folder holding two 2048-byte files. It checks that
 * the summary reports their size and count, and that confirming the clear empties the folder and
 * shows the empty-cache text. The summary changes only after main-looper tasks have run, so
 * waitForSummary polls until the text differs from the previous one.
 */
package com.evvera.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.real1.bebin2tv.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Settings job "clear the caches": the summary shows the cache's size, and clearing empties it. */
@RunWith(RobolectricTestRunner.class)
public class CacheClearPreferenceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds in all, running pending main-looper
     * tasks on each pass; it returns once the summary is non-null and differs from previous, and
     * on timeout it just returns so the following assertion fails.
     */
    private static void waitForSummary(CacheClearPreference pref, String previous) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pref.getSummary() != null && !pref.getSummary().toString().equals(previous))
                return;
            Thread.sleep(10);
        }
    }

    @Test
    public void showsSizeThenClears() throws Exception {
        final File cache = tmp.newFolder("cache");
        FileUtils.writeByteArrayToFile(new File(cache, "a.jpg"), new byte[2048]);
        FileUtils.writeByteArrayToFile(new File(cache, "b.jpg"), new byte[2048]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous subclass sends the cache directory to the temporary folder instead.
        CacheClearPreference pref = new CacheClearPreference(activity, null) {
            @Override
            protected String getDirectoryPath() {
                return cache.getPath();
            }
        };

        pref.refreshCacheSize();
        waitForSummary(pref, null);
        // Two 2048-byte files make 4096 bytes, shown as 4 KB.
        assertEquals("4 KB, 2 files", pref.getSummary().toString());
        assertTrue(pref.isEnabled());

        // Calling onClick with BUTTON_POSITIVE confirms the clear without showing a real dialog,
        // so the dialog argument is null.
        pref.onClick(null, DialogInterface.BUTTON_POSITIVE);
        waitForSummary(pref, "4 KB, 2 files");
        assertEquals(activity.getString(R.string.cache_empty), pref.getSummary().toString());
        assertEquals(0, cache.listFiles().length);
    }
}
