package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AbsListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evvera.upnp.linn.Player;
import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import openhomeplayer.RadioPlayerDevice;

/** Job 12: the Radio tab lists the presets of the chosen OpenHome player, and no empty playlist's notice; a tap plays one there. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    @Test
    public void aPresetOfTheRenderersRadioIsListedAndPlayed() throws Exception {
        RadioPlayerDevice player = new RadioPlayerDevice("Lounge");
        player.addChannel("Jazz", "http://127.0.0.1:9/jazz.mp3");
        player.addChannel("News", "http://127.0.0.1:9/news.mp3");
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            screen.service.getControlPoint().getRegistry().addDevice(player.device);
            waitFor(() -> screen.service.getRenderers().get(player.device) != null);
            screen.service.setActiveDevice(player.device);

            ((BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_RADIO);
            MainScreen.idle();
            RadioFragment radio = (RadioFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("tab" + MainTabActivity.TAB_RADIO);
            AbsListView stations = radio.currentView;
            waitFor(() -> stations.getAdapter().getCount() == 2);
            assertEquals(android.view.View.GONE, radio.getView().findViewById(R.id.empty).getVisibility());

            int news = 1;
            stations.performItemClick(stations.getAdapter().getView(news, null, stations), news, stations.getAdapter().getItemId(news));
            waitFor(() -> radio.getPlayQueue().getState() == Player.TransportState2.Playing);
            assertEquals("Playing", player.getTransportState());
            assertEquals(2, player.getChannelId());
            assertEquals("News", radio.getPlayQueue().getSelectedItem().getTitle());
        }
    }
}
