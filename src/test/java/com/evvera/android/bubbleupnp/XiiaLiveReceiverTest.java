/*
 * Turns on the app's XiiaLive control setting and creates the engine service, then sends the
 * com.vblast.xiialive.metachanged broadcast twice with the same stream details. The first
 * broadcast must start a VIEW service intent for the stream. The repeated one must start nothing.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A XiiaLive stream is handed to the engine once, as a SHOUTcast item. */
@RunWith(RobolectricTestRunner.class)
public class XiiaLiveReceiverTest {

    /** The engine, stopped after the test: its media server holds a port and its UPnP stack runs on. */
    ServiceController<AndroidUpnpService> engine;

    @After
    public void stopEngine() {
        // engine stays null if the test fails before the service is created.
        if (engine != null)
            engine.destroy();
    }

    @Test
    public void streamIsHandedToTheEngineAndItsRepeatIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        // The setting is written before the engine is created, so it is already on when the engine
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_xiialive_control", true).commit();
        engine = Robolectric.buildService(AndroidUpnpService.class).create();
        // Empties the queue of started services, so the next one read is the broadcast's.
        while (shadowOf(app).getNextStartedService() != null) {
            // the engine's own start-up intents
        }

        Intent details = new Intent("com.vblast.xiialive.metachanged")
                .putExtra("uri", "http://127.0.0.1:1/stream").putExtra("mime", "audio/mpeg")
                .putExtra("album", "Jazz FM").putExtra("bitrate", 128);
        app.sendBroadcast(details);
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://127.0.0.1:1/stream", play.getDataString());
        assertEquals("audio/mpeg", play.getType());
        // The extras are remapped: the station name sent as album becomes "song", album becomes
        // "SHOUTcast", and bitrate and mime pass through unchanged.
        assertEquals("Jazz FM", play.getStringExtra("song"));
        assertEquals(128, play.getIntExtra("bitrate", 0));
        assertEquals("SHOUTcast", play.getStringExtra("album"));

        // The same details again, with no new service start, is the repeat being ignored.
        app.sendBroadcast(details);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
