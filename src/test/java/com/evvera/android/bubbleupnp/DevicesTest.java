/*
 * Drives the main screen with the MainScreen helpers (tab switches, list rows, overflow popups,
 * dialogs). Each step waits on the service's device lists or on the shown rows, because devices
 * and rows appear asynchronously. The flow is: wait for the local library to be registered, open
 * the Devices tab, pick the library, hide it from its row's menu, then pick the renderer from Now
 * Playing's chooser dialog.
 */
package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.rowOf;
import static com.evvera.android.bubbleupnp.MainScreen.tapItem;
import static com.evvera.android.bubbleupnp.MainScreen.shownPopupList;
import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Devices tab lists the local renderer and the local library; a tap picks the
 * library, a row's menu hides it (with the filter "Not hidden" it leaves the list); Now Playing's renderer button offers the local renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * The flags are committed before MainScreen is built, so the Devices tab and the filter are in
     * place when the screen starts.
     */
    @Test
    public void devicesTabPicksAndHidesTheLibraryAndTheChooserPicksTheRenderer() throws Exception {
        // the filter "Not hidden"
        BasePreferenceActivity.getPrefs().edit().putBoolean("show_devices_tab", true).putBoolean("show_all_devices", false).commit();
        // try-with-resources closes the screen and its service when the test ends or fails.
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            AndroidUpnpService service = screen.service;
            // The library device exists only once the local server has started and its device is
            // among the media servers.
            waitFor(() -> service.getLocalServer() != null && service.getMediaServerDevices().contains(service.getLocalServer().getDevice()));
            Device library = service.getLocalServer().getDevice();
            // The renderer used below is whichever one the service has active at start.
            Device renderer = service.getActiveRenderer().getDevice();

            BottomNavigationView tabs = screen.activity.findViewById(R.id.bottom_navigation);
            tabs.setSelectedItemId(MainTabActivity.TAB_DEVICES);
            MainScreen.idle();
            ListView renderers = screen.activity.findViewById(R.id.renderer_list);
            ListView servers = screen.activity.findViewById(R.id.media_server_list);
            waitFor(() -> rowOf(renderers, renderer) != null && rowOf(servers, library) != null);

            // Tapping the library's row must make it the service's current media server.
            tapItem(servers, library);
            assertSame(library, service.getCurrentMediaServer().getDevice());

            // Opens the library row's overflow menu, then picks Hide from the popup list.
            tap(rowOf(servers, library).findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.hide));
            assertTrue(DisplayPrefsActivity.isDeviceHidden(library));
            // it leaves the list, whose header counts it
            waitFor(() -> rowOf(servers, library) == null);
            // Once the hidden library has left the list, the header must read
            // formatHeader(libraries, 1).
            assertEquals(DevicesFragment.formatHeader(R.string.libraries, 1),
                    ((TextView) screen.activity.findViewById(R.id.select_library_header)).getText().toString());

            // the renderer chooser of Now Playing
            tabs.setSelectedItemId(MainTabActivity.TAB_NOW_PLAYING);
            MainScreen.idle();
            tap(screen.activity.findViewById(R.id.fab));
            // The chooser's list is searched for in the decor view of the latest dialog.
            ListView chooser = MainScreen.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            waitFor(() -> rowOf(chooser, renderer) != null);
            tapItem(chooser, renderer);
            // Picking a renderer closes the dialog and makes that device the active renderer.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertSame(renderer, service.getActiveRenderer().getDevice());
        }
    }
}
