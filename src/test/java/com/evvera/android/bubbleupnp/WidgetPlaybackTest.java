/*
 * Creates a MainAppWidgetProvider42 widget and an engine service with its local media server
 * turned off. It plays two tracks and waits for the widget to show the first. It then clicks the
 * widget's Next button and passes the service intent it starts back into the engine, expecting the
 * widget's title to become the second track.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** A home-screen widget shows the track playing, and its Next button plays the next one. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPlaybackTest {

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each time.
     * The assertion after the loop reports the expected and shown titles if the wait runs out.
     */
    private static void awaitTitle(ShadowAppWidgetManager widgets, int id, String title) throws InterruptedException {
        for (int i = 0; i < 200 && !title.equals(((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(title, ((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void showsTheTrackAndSendsNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_local_media_server_new", false).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MainAppWidgetProvider42.class, R.layout.appwidget42);
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            // Waits up to about ten seconds for the engine to choose an active renderer, because
            // playIntent comes next.
            for (int i = 0; i < 200 && service.getActiveRenderer() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // "One" is sent with enqueue_mode 0 and "Two" with 1. The widget is then expected to
            // show "One".
            for (String song : new String[]{"One", "Two"})
                service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/" + song + ".mp3"), "audio/mpeg")
                        .putExtra("song", song).putExtra("enqueue_mode", song.equals("One") ? 0 : 1));
            awaitTitle(widgets, id, "One");
            // Empties the started-service queue, so the next intent read is the one the Next
            // button sends.
            while (shadowOf(app).getNextStartedService() != null) {
                // the engine's own start-up intents
            }

            widgets.getViewFor(id).findViewById(R.id.next_button).performClick();
            Intent next = shadowOf(app).getNextStartedService();
            assertEquals("ACTION_NEXT_TRACK", next.getAction());
            // Robolectric records startService without running it, so the test feeds the recorded
            // intent into onStartCommand itself, with flags 0 and start id 1.
            controller.withIntent(next).startCommand(0, 1);
            awaitTitle(widgets, id, "Two");
        } finally {
            // Destroying the engine in finally stops its threads even when an assertion fails.
            controller.destroy();
        }
    }
}
