package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** Job 51: every settings screen opens from the hub. */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    /** The engine, stopped after the test: its media server holds a port and its UPnP stack runs on. */
    ServiceController<AndroidUpnpService> engine;

    @After
    public void stopEngine() {
        if (engine != null)
            engine.destroy();
    }

    @Test
    public void hubOpensEachScreen() throws Exception {
        Intent service = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                (engine = Robolectric.buildService(AndroidUpnpService.class, service).create()).get().onBind(service));
        PrefsActivity hub = Robolectric.buildActivity(PrefsActivity.class).setup().get();

        String[][] screens = {{"now_playing", "NowPlayingPrefsActivity"}, {"playlist", "PlaylistPrefsActivity"}, {"library", "LibraryPrefsActivity"},
                {"control", "ControlPrefsActivity"}, {"local_renderer", "LocalRendererPrefsActivity"}, {"about_help", "AboutHelpActivity"},
                {"devices", "HideDevicesActivity"}, {"look_and_feel", "DisplayPrefsActivity"}, {"upnp_tweaks", "UPnPPrefsActivity"},
                {"downloads", "DownloadsPrefsActivity"}, {"export_import", "ExportImportPrefsActivity"}};
        for (String[] screen : screens) {
            Preference entry = hub.findPreference(screen[0]);
            entry.getOnPreferenceClickListener().onPreferenceClick(entry);
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(screen[0], screen[1], next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen[0], opened.isFinishing());
        }
    }
}
