package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The engine service as the app starts it: its local renderer found in its registry and made the
 * active renderer, content from another app queued and played there, the sleep timer.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidUpnpServiceTest {

    @Test
    public void playsSharedContentOnItsLocalRendererAndStopsOnTheSleepTimer() throws Exception {
        // the local media server needs the cloud keys of a release build; the renderer is enough here
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            assertTrue(AndroidUpnpService.isFlagEnabled());
            assertTrue(service.hasServiceRegistry());
            long end = System.currentTimeMillis() + 10000;
            while (service.getActiveRenderer() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertNotNull(service.getLocalRenderer());
            assertSame(service.getLocalDevice(), service.getActiveRenderer());
            assertTrue(service.isLocalRenderer(service.getActiveRenderer()));

            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/song.mp3"), "audio/mpeg").putExtra("song", "Song");
            service.playIntent(null, view);
            assertEquals(1, service.getPlaylist().count());
            assertEquals("Song", service.getPlaylist().getSelectedItem().getTitle());
            end = System.currentTimeMillis() + 10000;
            // the local renderer takes the address and starts loading it (nothing answers there)
            while (service.getPlaylist().getState() == com.evvera.upnp.linn.Player.TransportState2.Stopped && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(service.getPlaylist().getState() != com.evvera.upnp.linn.Player.TransportState2.Stopped);

            service.startSleepTimer(1, false);
            assertEquals(1, service.getSleepTimer().getDurationMinutes());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertNull(service.getSleepTimer());
        } finally {
            controller.destroy();
        }
    }
}
