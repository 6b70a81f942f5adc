/*
 * Runs AndroidUpnpService under Robolectric with the local media server turned off, waits until it
 * has an active renderer, and then sends ACTION_MEDIA_BUTTON broadcasts carrying key-down events.
 * The receiver of each press starts the service with an intent, and Robolectric records that
 * intent instead of delivering it. The test reads the intent from the shadow application, checks
 * its action and hands it to the service itself through startCommand. It then waits for the
 * playlist's selection, or its transport state, to change. Intents that are already queued are
 * drained before the first press, so the next intent read always belongs to a key.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.evvera.android.bubbleupnp.renderer.MediaFiles;
import com.evvera.upnp.linn.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * A media-button press and a headset-hook double click each move the renderer to the next track.
 * With "Pause stops playback" set, the pause key stops.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonTest {

    /**
     * Only ACTION_DOWN is sent. Idling the main looper runs the receiver before the caller reads
     * the started services.
     */
    private static void press(Application app, int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitSelected(AndroidUpnpService service, String title) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, and idles the looper each
        // round so posted work can run. The assertion after the loop names the expected title if
        // it never arrives.
        for (int i = 0; i < 200 && !title.equals(service.getPlaylist().getSelectedItem().getTitle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(title, service.getPlaylist().getSelectedItem().getTitle());
    }

    @Test
    public void keysReachTheRenderer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses commit rather than apply, so the setting is on disk before the service reads it in
        // onCreate.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_local_media_server_new", false).commit();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            // Waits up to about ten seconds for the renderer. If none appears, the loop ends
            // without failing and the steps that follow fail instead.
            for (int i = 0; i < 200 && service.getActiveRenderer() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The three URLs point at port 9 on loopback. "One" is sent with enqueue_mode 0 and
            // the others with 1, after which the test expects "One" selected and "Two" then
            // "Three" reached by "next".
            for (String song : new String[]{"One", "Two", "Three"})
                service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/" + song + ".mp3"), "audio/mpeg")
                        .putExtra("song", song).putExtra("enqueue_mode", song.equals("One") ? 0 : 1));
            awaitSelected(service, "One");
            // The loop body is empty on purpose: each call removes one recorded intent, so the
            // loop drains the queue.
            while (shadowOf(app).getNextStartedService() != null) {
                // the engine's own start-up intents
            }

            press(app, KeyEvent.KEYCODE_MEDIA_NEXT);
            Intent next = shadowOf(app).getNextStartedService();
            assertEquals("ACTION_NEXT_TRACK", next.getAction());
            // Delivers the recorded intent as the system would, with start id 1. The later
            // delivery uses id 2.
            controller.withIntent(next).startCommand(0, 1);
            awaitSelected(service, "Two");

            // two hook clicks within the wait make one "next"
            press(app, KeyEvent.KEYCODE_HEADSETHOOK);
            press(app, KeyEvent.KEYCODE_HEADSETHOOK);
            // Moving the clock on by 600 ms lets the double-click wait expire so the pending
            // "next" is sent. The assertNull that follows checks that the two clicks produced
            // exactly one intent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Intent hook = shadowOf(app).getNextStartedService();
            assertEquals("ACTION_NEXT_TRACK", hook.getAction());
            assertNull(shadowOf(app).getNextStartedService());
            controller.withIntent(hook).startCommand(0, 2);
            awaitSelected(service, "Three");
        } finally {
            // Destroying the service in finally shuts it down even when an assertion fails, so its
            // work does not run on into the next test.
            controller.destroy();
        }
    }

    @Test
    public void pauseStopsWhenSetSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting pause_does_stop is what turns the pause key into stop for this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_local_media_server_new", false)
                .putBoolean("pause_does_stop", true).commit();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try (MediaFiles files = new MediaFiles()) {
            assertTrue(AndroidUpnpServiceTest.await(() -> service.getActiveRenderer() != null));
            // Serves a WAV file from a local URL. The try-with-resources closes the server at the
            // end.
            String url = files.put("/a.wav", MediaFiles.wav(8000, 2, 16000));
            // The shadow MediaPlayer only prepares sources it has media info for. Here it gets a
            // 600000 ms duration, ten minutes, and no preparation delay, so playback cannot end
            // during the test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/wav").putExtra("song", "Tone"));
            assertTrue(AndroidUpnpServiceTest.await(() -> service.getPlaylist().getState() == Player.TransportState2.Playing));
            while (shadowOf(app).getNextStartedService() != null) {
                // the engine's own start-up intents
            }

            press(app, KeyEvent.KEYCODE_MEDIA_PAUSE);
            // The pause press's service intent is delivered by hand, as in the other test.
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            // The state must reach Stopped rather than Paused, which shows the setting took
            // effect.
            assertTrue(AndroidUpnpServiceTest.await(() -> service.getPlaylist().getState() == Player.TransportState2.Stopped));
        } finally {
            controller.destroy();
        }
    }
}
