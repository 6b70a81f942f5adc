/*
 * The test saves a RemoteServer with id 0, binds the engine service and opens RemoteUPnPPrefs. The
 * entry must show up as preference "remote_server0" titled with its name, and the setup-wizard
 * click must start an activity with remote_server_id 1.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The internet-access screen lists the servers the engine keeps and hands the wizard a free slot. */
@RunWith(RobolectricTestRunner.class)
public class RemoteUPnPPrefsTest {

    /** The engine, stopped after the test: its media server holds a port and its UPnP stack runs on. */
    ServiceController<AndroidUpnpService> engine;

    @After
    public void stopEngine() {
        // engine stays null if the test fails before the service is created.
        if (engine != null)
            engine.destroy();
    }

    @Test
    public void showsTheSavedServerAndGivesTheWizardTheNextFreeSlot() {
        // Id 0 gives the key "remote_server0" read below.
        new RemoteServer(0, "Home", "http://127.0.0.1:1", "me", "", RemoteServer.getDefaultNetworkType(), false)
                .save(RuntimeEnvironment.getApplication());
        Intent service = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        // Assigning engine inside the call keeps the field set for @After.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                (engine = Robolectric.buildService(AndroidUpnpService.class, service).create()).get().onBind(service));

        RemoteUPnPPrefs prefs = Robolectric.buildActivity(RemoteUPnPPrefs.class).setup().get();
        // Lets posted main-looper work fill the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", prefs.findPreference("remote_server0").getTitle().toString());

        Preference wizard = prefs.findPreference("setup_wizard");
        // Calls the click listener directly, with no view click.
        wizard.getOnPreferenceClickListener().onPreferenceClick(wizard);
        // Slot 0 is taken, so the next free id is 1; the default -1 marks a missing extra.
        assertEquals(1, shadowOf(prefs).getNextStartedActivity().getIntExtra("remote_server_id", -1));
    }
}
