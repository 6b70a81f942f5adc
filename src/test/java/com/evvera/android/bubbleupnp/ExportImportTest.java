/*
 * Starts the engine's server on a free loopback port and downloads /export on a background thread.
 * Meanwhile the main thread pumps the looper until the allow/deny notification appears, then taps
 * Allow by handing the action's intent to the service. After the download returns 200, the stored
 * keys are removed and the downloaded zip is imported back. The test then checks that a string, an
 * int, a boolean and a string set each return with their value.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Settings import from the app's own /export on loopback, once its user allows it from the notification. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    @Test
    public void importsTheSettingsTheOtherDeviceAllowsToExport() throws Exception {
        Application app = BubbleUpnpApp.getInstance2();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // One key of each stored type, so that the import has to restore every type.
        prefs.edit().putString("exported_setting", "value").putInt("count", 7).putBoolean("flag", true)
                .putStringSet("set", new HashSet<>(Arrays.asList("a", "b"))).commit();
        int port;
        // Binding port 0 yields a free port; the socket is closed so the service can bind that
        // port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Set before create() so the service's server listens on this port; it is cleared in
        // finally.
        System.setProperty("local.mediaserver.port", String.valueOf(port));
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // downloadExport waits until the user answers, so it runs on the executor and returns
            // the HTTP status code.
            Future<Integer> status = executor.submit(() -> ExportImportPrefsActivity.downloadExport("127.0.0.1:" + port, zip));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification prompt = null;
            // Polls for up to 30 s in 50 ms steps, idling the main looper each pass so the service
            // can post its prompt; the prompt is the notification with exactly two actions.
            for (long end = System.currentTimeMillis() + 30000; prompt == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Notification n : shadowOf(notifications).getAllNotifications())
                    if (n.actions != null && n.actions.length == 2)
                        prompt = n;
            }
            // the user taps Allow: the service gets the action's intent
            controller.withIntent(shadowOf(prompt.actions[1].actionIntent).getSavedIntent()).startCommand(0, 1);
            // Status 200 means the export was allowed and written into zip.
            assertEquals(200, (int) status.get());

            // With the keys removed, any value read afterwards can only have come from the
            // imported zip.
            prefs.edit().remove("exported_setting").remove("count").remove("flag").remove("set").commit();
            ExportImportPrefsActivity.importPrefs(new ByteArrayInputStream(zip.toByteArray()));
            assertEquals("value", prefs.getString("exported_setting", null));
            assertEquals(7, prefs.getInt("count", 0));
            assertTrue(prefs.getBoolean("flag", false));
            assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs.getStringSet("set", null));
        } finally {
            // shutdownNow interrupts the download if it is still waiting, and the port property is
            // cleared for later tests.
            executor.shutdownNow();
            controller.destroy();
            System.clearProperty("local.mediaserver.port");
        }
    }
}
