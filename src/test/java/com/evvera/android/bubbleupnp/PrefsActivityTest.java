/*
 * Opens the settings hub, PrefsActivity, with its bind to AndroidUpnpService answered by an engine
 * built with Robolectric, then checks what the hub's entries lead to. Each screen entry must start
 * the expected activity, and that activity must stay open. Help opens its page and the battery
 * entry asks the system. The libraries entry must offer another media server but not the engine's
 * renderer or its own server. startHub keeps the engine in a field so that @After destroys it
 * after every test, passed or failed.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import app.audio.StringCodec;

import com.evvera.android.bubbleupnp.mediaserver.LocalMediaServer;
import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.types.UDN;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Every settings screen opens from the hub; the libraries' settings offer the libraries. */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    /** The engine, stopped after the test: its media server holds a port and its UPnP stack runs on. */
    ServiceController<AndroidUpnpService> engine;

    @After
    public void stopEngine() {
        // engine is null only if startHub never assigned it, for example when building the service
        // threw.
        if (engine != null)
            engine.destroy();
    }

    /** The hub, bound to the engine. */
    PrefsActivity startHub() {
        Intent service = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        // Registers the engine's binder for this explicit intent, so that PrefsActivity's
        // bindService receives it. The engine is only created, not started. This must happen
        // before the activity is set up, because setup triggers the bind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                (engine = Robolectric.buildService(AndroidUpnpService.class, service).create()).get().onBind(service));
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(PrefsActivity.class).setup().get();
    }

    @Test
    public void hubOpensEachScreen() throws Exception {
        PrefsActivity hub = startHub();

        // Pairs of a hub preference key and the simple class name of the activity it must start.
        String[][] screens = {{"now_playing", "NowPlayingPrefsActivity"}, {"playlist", "PlaylistPrefsActivity"}, {"library", "LibraryPrefsActivity"},
                {"control", "ControlPrefsActivity"}, {"local_renderer", "LocalRendererPrefsActivity"}, {"about_help", "AboutHelpActivity"},
                {"devices", "HideDevicesActivity"}, {"look_and_feel", "DisplayPrefsActivity"}, {"upnp_tweaks", "UPnPPrefsActivity"},
                {"downloads", "DownloadsPrefsActivity"}, {"export_import", "ExportImportPrefsActivity"}};
        for (String[] screen : screens) {
            Preference entry = hub.findPreference(screen[0]);
            entry.getOnPreferenceClickListener().onPreferenceClick(entry);
            Intent next = shadowOf(hub).getNextStartedActivity();
            // The regex strips everything up to the last dot, so ".PlaylistPrefsActivity" becomes
            // "PlaylistPrefsActivity". The key serves as the failure message, so a mismatch shows
            // which entry failed.
            assertEquals(screen[0], screen[1], next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            // Builds the started activity from the very intent the hub sent.
            Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // An activity that finishes during setup would pass the class check, so each screen
            // must still be open.
            assertFalse(screen[0], opened.isFinishing());
        }
    }

    /** Settings offers Help, which opens its page, and Disable battery optimization asks the system. */
    @Test
    public void helpAndBatteryOptimizationOpenTheirScreens() throws Exception {
        PrefsActivity hub = startHub();
        RoboMenu menu = new RoboMenu(hub);
        // The options menu is built on a RoboMenu, so the Help item can be found and selected
        // directly.
        hub.onCreateOptionsMenu(menu);
        hub.onOptionsItemSelected(menu.findItem(BasePreferenceActivity.OPTION_HELP));
        // The opened page must include the app's version name.
        assertTrue(AboutHelpActivityTest.openedAssetPage(hub).contains(AppUtils.getVersionName(hub)));

        hub.findPreference("disable_doze").performClick(hub.getPreferenceScreen());
        Intent request = shadowOf(hub).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request must target this app's own package.
        assertEquals("package:" + hub.getPackageName(), request.getDataString());
    }

    /** The libraries' settings offer the libraries found (the app's own aside), not the renderers. */
    @Test
    public void librariesSettingsOfferTheLibraries() throws Exception {
        PrefsActivity hub = startHub();
        AndroidUpnpService service = engine.get();
        int port;
        // Binding port 0 gets a free port from the system, and the socket closes at once so the
        // second server can take it.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A random UDN keeps this server's identity distinct from the engine's own.
        LocalMediaServer other = new LocalMediaServer(service, service.getControlPoint(), "Other library", R.drawable.ic_launcher,
                port, new UDN(UUID.randomUUID()), new StringCodec());
        try {
            // Added straight to the registry, so no network discovery is needed.
            service.getControlPoint().getRegistry().addDevice(other.getLocalDevice());
            // All three devices must exist before the sheet opens; otherwise the two negative
            // checks could pass simply because a device was missing.
            MainScreen.waitFor(() -> service.getMediaServerDevices().contains(other.getLocalDevice())
                    && service.getLocalServer() != null && service.getActiveRenderer() != null);
            Preference entry = hub.findPreference("individual_upnp_dlna_libraries_settings");
            entry.getOnPreferenceClickListener().onPreferenceClick(entry);
            ListView sheet = MainScreen.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // (devices that other programs on this machine serve are found too)
            List<Object> offered = new ArrayList<>();
            for (int i = 0; i < sheet.getAdapter().getCount(); i++)
                offered.add(sheet.getAdapter().getItem(i));
            assertTrue(offered.contains(other.getLocalDevice()));
            assertFalse(offered.contains(service.getActiveRenderer().getDevice()));
            assertFalse(offered.contains(service.getLocalServer().getDevice()));
        } finally {
            // Shuts down the extra server and frees its port even when an assertion fails.
            other.shutdown();
        }
    }
}
