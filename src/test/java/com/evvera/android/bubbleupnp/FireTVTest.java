/*
 * Plays to a FireTVDevice double, first through the engine service alone and then through the main
 * screen's transfer of playback. Each test starts the double's player, adds its device to the
 * control point's registry, and waits until the service maps that device to a FireTV renderer.
 * Waits use the polling helpers of GoogleCastDiscoveryTest and AndroidUpnpServiceTest, which idle
 * the main looper between checks. The first test also reads Watchdog's task count, which rises by
 * one while the TV plays and falls back once playback stops.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.fling.FireTV;
import com.evvera.android.utils.Watchdog;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player.TransportState2;

import firetv.FireTVDevice;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A Fire TV found by the engine service (its DIAL device and its Fling player), chosen and played to. */
@RunWith(RobolectricTestRunner.class)
public class FireTVTest {

    @Test
    public void fireTVIsChosenAndPlayedTo() throws Exception {
        // The local media server is switched off before the service is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        // The name is this test's own Fire TV.
        FireTVDevice tv = new FireTVDevice("Den");
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            // the Fire TV is switched on: its player, then its device (as its announcement brings it)
            tv.start();
            // The device is added straight to the registry, after the player, in the same order
            // its announcement would bring it.
            service.getControlPoint().getRegistry().addDevice(tv.device);
            // await returns the last value it read, so a timeout shows up as a failed equality
            // here.
            assertEquals(Boolean.TRUE, GoogleCastDiscoveryTest.await(() -> service.getRenderers().get(tv.device) instanceof FireTV, true));
            service.setActiveDevice(tv.device);
            AbstractRenderer renderer = service.getActiveRenderer();
            assertTrue(renderer instanceof FireTV);

            // Baseline task count before playback, compared with below.
            int idle = Watchdog.getTaskCount();
            // An ACTION_VIEW intent for a loopback URL on port 9; the TV double is the one that
            // reports the playing state.
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/song.mp3"), "audio/mpeg"));
            assertEquals(TransportState2.Playing, GoogleCastDiscoveryTest.await(service.getPlaylist()::getState, TransportState2.Playing));
            // playing there keeps the engine from stopping itself when inactive
            assertEquals(idle + 1, (int) GoogleCastDiscoveryTest.await(Watchdog::getTaskCount, idle + 1));
            service.pausePlayback(renderer.getPlaylistPlaybackControls());
            assertEquals(TransportState2.Paused, GoogleCastDiscoveryTest.await(service.getPlaylist()::getState, TransportState2.Paused));
            // With the TV active, seeking to 30 must show up as 30 s elapsed on the renderer.
            service.seek(30);
            assertEquals(30L, (long) GoogleCastDiscoveryTest.await(renderer::getTrackElapsed, 30L));
            service.stop();
            assertEquals(TransportState2.Stopped, GoogleCastDiscoveryTest.await(service.getPlaylist()::getState, TransportState2.Stopped));
            // After stop the count returns to the baseline, so the watchdog task added for
            // playback has ended.
            assertEquals(idle, (int) GoogleCastDiscoveryTest.await(Watchdog::getTaskCount, idle));
        } finally {
            // The TV double is stopped before the service is destroyed, on both success and
            // failure.
            tv.stop();
            controller.destroy();
        }
    }

    /** What plays here moves to the Fire TV, and back at the position it reached there. */
    @Test
    public void playbackIsTransferredToTheFireTVAndBack() throws Exception {
        // Set before MainScreen builds its service.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        FireTVDevice tv = new FireTVDevice("Garage");
        // MainScreen is built from an empty intent and closed by try-with-resources.
        try (MainScreen screen = new MainScreen(new Intent())) {
            AndroidUpnpService service = screen.service;
            // The local renderer is the one active before the TV is found; playback is transferred
            // back to it below.
            AbstractRenderer local = service.getActiveRenderer();
            tv.start();
            service.getControlPoint().getRegistry().addDevice(tv.device);
            assertEquals(Boolean.TRUE, GoogleCastDiscoveryTest.await(() -> service.getRenderers().get(tv.device) instanceof FireTV, true));
            // Gives the local shadow player a 600000 ms (10 minute) track with no preparation
            // delay, so positions of 25 and 27 s lie within it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/long.mp3"), new ShadowMediaPlayer.MediaInfo(600000, 0));
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/long.mp3"), "audio/mpeg").putExtra("song", "Long"));
            assertTrue(AndroidUpnpServiceTest.await(() -> service.getPlaylist().getState() == TransportState2.Playing));

            // The TV's renderer object, whose own playlist and position are read in the loop.
            AbstractRenderer fireTV = service.getRenderers().get(tv.device);
            // two round trips: the second loads the Fire TV while it still plays the first
            for (long at : new long[]{25, 27}) {
                // The transfer shows a dialog; it is done when the dialog has closed and the TV
                // plays.
                screen.activity.getNowPlayingFragment().transferPlaybackTo(screen.activity, tv.device);
                assertTrue(AndroidUpnpServiceTest.await(() -> !ShadowDialog.getLatestDialog().isShowing() && fireTV.getPlaylist().getState() == TransportState2.Playing));
                // seek acts on the active renderer, which is now the TV.
                service.seek(at);
                assertTrue(AndroidUpnpServiceTest.await(() -> fireTV.getTrackElapsed() == at));

                screen.activity.getNowPlayingFragment().transferPlaybackTo(screen.activity, local.getDevice());
                // it plays here from where it was there
                assertTrue(AndroidUpnpServiceTest.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
                // The check is >= at, because local playback keeps advancing after it resumes from
                // the TV's position.
                assertTrue(AndroidUpnpServiceTest.await(() -> local.getPlaylist().getState() == TransportState2.Playing && local.getTrackElapsed() >= at));
            }
        } finally {
            tv.stop();
        }
    }
}
