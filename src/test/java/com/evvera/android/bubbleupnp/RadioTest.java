/*
 * Adds an in-process RadioPlayerDevice straight to the engine's UPnP registry and drives the main
 * screen against it. The first test makes it the active device, opens the Radio tab, checks that
 * both presets are listed and taps one, then checks playback on both the app's side and the
 * device's side. The second test opens the device's settings from the Devices tab and checks the
 * decoding and format-check preferences. Both tests wait for each asynchronous step with waitFor.
 */
package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.rowOf;
import static com.evvera.android.bubbleupnp.MainScreen.shownPopupList;
import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player;
import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import openhomeplayer.RadioPlayerDevice;

/** The Radio tab lists the presets of the chosen OpenHome player, and no empty playlist's notice; a tap plays one there. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    @Test
    public void aPresetOfTheRenderersRadioIsListedAndPlayed() throws Exception {
        RadioPlayerDevice player = new RadioPlayerDevice("Lounge");
        // Channels are added in order, so Jazz is at list position 0 and News at position 1.
        player.addChannel("Jazz", "http://127.0.0.1:9/jazz.mp3");
        player.addChannel("News", "http://127.0.0.1:9/news.mp3");
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            screen.service.getControlPoint().getRegistry().addDevice(player.device);
            // The engine creates its renderer for the device asynchronously after registration.
            waitFor(() -> screen.service.getRenderers().get(player.device) != null);
            // The Radio tab lists the active device's presets, so the device is chosen before the
            // tab opens.
            screen.service.setActiveDevice(player.device);

            ((BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_RADIO);
            MainScreen.idle();
            // The fragment is looked up by the tag "tab" plus the tab id.
            RadioFragment radio = (RadioFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("tab" + MainTabActivity.TAB_RADIO);
            AbsListView stations = radio.currentView;
            waitFor(() -> stations.getAdapter().getCount() == 2);
            // With presets present, the empty notice must be hidden.
            assertEquals(android.view.View.GONE, radio.getView().findViewById(R.id.empty).getVisibility());

            int news = 1;
            // A tap on position 1, with the adapter's view and item id as a real click would pass
            // them.
            stations.performItemClick(stations.getAdapter().getView(news, null, stations), news, stations.getAdapter().getItemId(news));
            waitFor(() -> radio.getPlayQueue().getState() == Player.TransportState2.Playing);
            assertEquals("Playing", player.getTransportState());
            // The device itself reports channel id 2 for News, the second channel added, while its
            // list position is 1.
            assertEquals(2, player.getChannelId());
            assertEquals("News", radio.getPlayQueue().getSelectedItem().getTitle());
        }
    }

    /** The player's device menu › Settings shows its decoding to PCM and its format check as the engine uses them. */
    @Test
    public void thePlayersSettingsShowItsDecodingToPcm() throws Exception {
        // Set before the screen is built so that the Devices tab is part of the bottom navigation.
        BasePreferenceActivity.getPrefs().edit().putBoolean("show_devices_tab", true).commit();
        RadioPlayerDevice player = new RadioPlayerDevice("Study");
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            screen.service.getControlPoint().getRegistry().addDevice(player.device);
            ((BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_DEVICES);
            MainScreen.idle();
            ListView renderers = screen.activity.findViewById(R.id.renderer_list);
            waitFor(() -> rowOf(renderers, player.device) != null);
            tap(rowOf(renderers, player.device).findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.settings));
            // Builds the settings activity from the intent the menu started.
            RendererDevicePrefsActivity settings = Robolectric.buildActivity(RendererDevicePrefsActivity.class,
                    shadowOf(screen.activity).getNextStartedActivity()).setup().get();
            MainScreen.idle();
            // Device preferences are stored under per-device keys built from the renderer and the
            // preference name.
            ListPreference decoding = (ListPreference) settings.findPreference(
                    RendererDevicePrefsActivity.makeDevicePrefKey(screen.service.getRenderers().get(player.device), "renderer_audio_transcoding"));
            // A non-null entry means the stored value matches one of the list's entries.
            assertNotNull(decoding.getEntry());
            // "Check supported formats" shows the check the engine makes, and one tap turns it off
            AbstractRenderer renderer = screen.service.getRenderers().get(player.device);
            CheckBoxPreference check = (CheckBoxPreference) settings.findPreference(
                    RendererDevicePrefsActivity.makeDevicePrefKey(renderer, "renderer_mimetype_check"));
            assertTrue(check.isChecked());
            // One click unchecks the box, and isMimeTypeCheckEnabled, which reads the same
            // per-device setting, must then report it off.
            check.performClick(settings.getPreferenceScreen());
            assertFalse(RendererDevicePrefsActivity.isMimeTypeCheckEnabled(renderer));
        }
    }
}
