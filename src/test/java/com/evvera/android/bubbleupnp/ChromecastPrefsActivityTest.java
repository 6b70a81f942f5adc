package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import servicestandin.RemoteMediaServer;

/** Chromecast transcoding settings bound to the engine, and the server-install wizard they open. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastPrefsActivityTest {

    @Test
    public void settingsShowTheTranscoderAndOpenTheWizardWhichClosesOnceTheServerIsLinked() throws Exception {
        // the local media server on a free port (a server left by another test may hold its own)
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            System.setProperty("local.mediaserver.port", String.valueOf(s.getLocalPort()));
        }
        RemoteMediaServer remote = new RemoteMediaServer("me", "pw", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, intent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), engine.get().onBind(intent));
        try {
            ChromecastPrefsActivity prefs = Robolectric.buildActivity(ChromecastPrefsActivity.class).setup().get();
            // the local media server transcodes on this device; unlicensed, for 10 minutes at most
            String support = prefs.findPreference("chromecast_transcoding_support").getSummary().toString();
            assertTrue(support.startsWith(prefs.getString(R.string.chromecast_transcoding_performed_by_this_device)));
            assertTrue(support.endsWith(prefs.getString(R.string.transcoding_limited_to, 10)));
            assertTrue(prefs.findPreference("chromecast_enable_transcoding").isEnabled());
            // the transcoder's own options don't apply to this device's
            assertNull(prefs.findPreference("chromecast_x264_preset"));

            ActivityController<ChromecastWizardActivity> wizard = Robolectric.buildActivity(ChromecastWizardActivity.class).setup();
            assertFalse(wizard.get().isFinishing());
            // the server it asks for, installed and linked (as the internet-access settings save it)
            String url = remote.start();
            RemoteServer slot = engine.get().getPlaylistItems()[0];
            slot.copyFrom(new RemoteServer(0, "Home", url, "me", null, 3, false));
            slot.setPassword("pw");
            engine.get().connectRemoteServers();
            for (long end = System.currentTimeMillis() + 30000; !wizard.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idle();
            assertTrue(wizard.get().isFinishing());
        } finally {
            System.clearProperty("local.mediaserver.port");
            engine.destroy();
            remote.stop();
        }
    }
}
