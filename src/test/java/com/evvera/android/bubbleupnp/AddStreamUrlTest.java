/*
 * Drives the playlist's add-URL dialog against a real engine service. The enter helper shows the
 * dialog, types into its url field, presses the positive button, and runs the main looper so the
 * dialog's handling finishes before the caller checks anything. An empty entry must give the
 * not-HTTP toast and start no activity. An http address must then become the only queue item, left
 * Stopped.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evvera.upnp.linn.Player;
import com.real1.bebin2tv.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The playlist's "add stream URL": an empty or non-HTTP address is refused, an HTTP one is enqueued. */
@RunWith(RobolectricTestRunner.class)
public class AddStreamUrlTest {

    /** The engine, stopped after the test: its media server holds a port and its UPnP stack runs on. */
    ServiceController<AndroidUpnpService> engine;

    @After
    public void stopEngine() {
        if (engine != null)
            engine.destroy();
    }

    private static AlertDialog enter(AppCompatActivity activity, AndroidUpnpService service, String text) {
        PlaylistUtils.showAddUrlDialog(activity, service);
        // Idling lets the dialog actually show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This second idle runs whatever the button's click posted, so the toast or the enqueue is
        // visible when enter returns.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void emptyAddressIsRefusedAndAnHttpOneIsEnqueued() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The assignment stores the controller in engine before get is called, so stopEngine can
        // destroy the service even if a later step throws.
        AndroidUpnpService service = (engine = Robolectric.buildService(AndroidUpnpService.class).create()).get();

        enter(activity, service, "");
        assertEquals(activity.getString(R.string.invalid_stream_url_not_http), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        enter(activity, service, "http://127.0.0.1:1/radio.mp3");
        // The count is 1 right after the refused empty entry, which shows the refusal added
        // nothing to the queue.
        assertEquals(1, service.getPlaylist().count());
        assertEquals("http://127.0.0.1:1/radio.mp3", service.getPlaylist().getItemAt(0).getFirstURI());
        // Enqueuing alone does not start playback.
        assertEquals(Player.TransportState2.Stopped, service.getPlaylist().getState());
    }
}
