/*
 * Two Chromecast settings are stored, the engine service is bound and ChromecastPrefsActivity is
 * opened. The test picks the reset menu option and confirms the dialog, then checks that both keys
 * are gone and that the same screen was started again.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A screen's Reset, once confirmed, puts its settings back to their defaults and reopens it. */
@RunWith(RobolectricTestRunner.class)
public class ResetPreferencesTest {

    /** The engine, stopped after the test: its media server holds a port and its UPnP stack runs on. */
    ServiceController<AndroidUpnpService> engine;

    @After
    public void stopEngine() {
        // engine is null if the test failed before the service was created.
        if (engine != null)
            engine.destroy();
    }

    @Test
    public void resetRestoresTheDefaults() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Non-default values; after the reset the keys must be absent, not rewritten, so any read
        // falls back to its default.
        prefs.edit().putString("chromecast_preferred_transcoding_method", "1").putBoolean("chromecast_force_video_transcode", true).commit();
        Intent service = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                (engine = Robolectric.buildService(AndroidUpnpService.class, service).create()).get().onBind(service));
        ChromecastPrefsActivity activity = Robolectric.buildActivity(ChromecastPrefsActivity.class).setup().get();

        // A RoboMenuItem carrying the reset id stands in for a real menu tap; the confirm dialog
        // must exist before the next line fetches it.
        activity.onOptionsItemSelected(new RoboMenuItem(BasePreferenceActivity.OPTION_RESET));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work that follows the confirmation.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.contains("chromecast_preferred_transcoding_method"));
        assertFalse(prefs.contains("chromecast_force_video_transcode"));
        // The screen reopens as a new start of its own class.
        assertEquals(ChromecastPrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
