/*
 * Each test opens the main screen through MainScreen, which exposes the activity and the
 * AndroidUpnpService bound to it, and closes the screen through try-with-resources. Renderers are
 * put on the control point's registry: local OpenHome devices built by linnWith or
 * RadioPlayerDevice, or a device published over loopback. The test then uses waitFor until the
 * service has a renderer for the device, makes it active and idles the main looper so the screen
 * catches up. Interaction goes through MainScreen's tap and tapRow helpers. Results are read from
 * the service's playlist and sleep timer, from views, from an OpenHome state variable or from the
 * Watchdog's task count. Media come from MediaFiles, and each URL must first be registered with
 * Robolectric's MediaPlayer shadow.
 */
package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.shownPopupList;
import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evvera.android.bubbleupnp.renderer.MediaFiles;
import com.evvera.upnp.linn.Player.TransportState2;
import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A song opened from another app reaches the main screen and plays on the local
 * renderer, which Now Playing names; its play/pause button pauses it, its overflow menu starts
 * the sleep timer; the mini player stands on the Playlist tab.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /** A Linn player (the Linn stand-in of the room) with one more OpenHome service. */
    static <T> org.jupnp.model.meta.LocalDevice linnWith(String room, Class<T> type, java.util.function.Function<org.jupnp.model.ServiceManager<T>, T> make) throws Exception {
        // jUPnP's annotation binder reads the annotations on type to build the service's
        // description.
        org.jupnp.model.meta.LocalService<T> extra = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder().read(type);
        // The anonymous manager overrides createServiceInstance so that make builds the service
        // object. make receives this manager, which the ReceiverService and SenderService
        // constructors take as their first argument.
        extra.setManager(new org.jupnp.model.DefaultServiceManager<T>(extra, type) {
            @Override
            protected T createServiceInstance() {
                return make.apply(this);
            }
        });
        // The room name and the extra service go to RadioPlayerDevice, and its device field is the
        // LocalDevice returned.
        return new openhomeplayer.RadioPlayerDevice(room, extra).device;
    }

    /** Songcast: a Linn receiver chosen and a Songcast sender on the network, Now Playing offers it. */
    @Test
    public void songcastIsOfferedForAReceiverWithASenderOnTheNetwork() throws Exception {
        try (MainScreen screen = new MainScreen(new Intent())) {
            AndroidUpnpService service = screen.service;
            org.jupnp.model.meta.LocalDevice receiver = linnWith("Lounge", com.evvera.upnp.openhome.service.ReceiverService.class,
                    m -> new com.evvera.upnp.openhome.service.ReceiverService(m, null));
            // The receiver is kept so the test can wait on it and activate it. The sender only has
            // to be on the registry.
            service.getControlPoint().getRegistry().addDevice(receiver);
            service.getControlPoint().getRegistry().addDevice(linnWith("Study", com.evvera.upnp.openhome.service.SenderService.class,
                    m -> new com.evvera.upnp.openhome.service.SenderService(m, null)));
            // getRenderers maps devices to renderers. Activation waits until the receiver has one.
            waitFor(() -> service.getRenderers().get(receiver) != null);
            service.setActiveDevice(receiver);
            MainScreen.idle();
            // The offer is checked by opening the overflow popup and tapping the row whose text is
            // the songcast string.
            tap(screen.activity.findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.songcast));
        }
    }

    /** A DS whose room has a Linn preamp is turned up on the preamp. */
    @Test
    public void aDsIsTurnedUpOnThePreampOfItsRoom() throws Exception {
        try (MainScreen screen = new MainScreen(new Intent())) {
            AndroidUpnpService service = screen.service;
            org.jupnp.model.meta.LocalDevice ds = new openhomeplayer.RadioPlayerDevice("Hall").device;
            // The preamp is built for the same room, "Hall", as the DS.
            org.jupnp.model.meta.LocalDevice preamp = openhomeplayer.RadioPlayerDevice.preamp("Hall");
            service.getControlPoint().getRegistry().addDevice(ds);
            service.getControlPoint().getRegistry().addDevice(preamp);
            waitFor(() -> service.getRenderers().get(ds) != null && service.getRenderers().get(preamp) != null);
            // The volume is set through the DS's renderer, but the check below reads the preamp's
            // Volume state variable.
            service.getRenderers().get(ds).setVolume(55);
            // The OpenHome Volume service, version 1, is found on the preamp, and its manager
            // exposes the current state variables.
            org.jupnp.model.ServiceManager<?> preampVolume = ((org.jupnp.model.meta.LocalService<?>) preamp.findService(new org.jupnp.model.types.ServiceType("av-openhome-org", "Volume", 1))).getManager();
            waitFor(() -> {
                try {
                    // getCurrentState declares a checked exception, which this lambda cannot
                    // throw, so the exception is rethrown as AssertionError.
                    return preampVolume.getCurrentState().stream().anyMatch(v -> v.getStateVariable().getName().equals("Volume") && v.getValue().toString().equals("55"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    /** A renderer's icon fetched after it was chosen becomes Now Playing's badge once it arrives. */
    @Test
    public void aRenderersIconArrivingLateBecomesTheBadge() throws Exception {
        try (MainScreen screen = new MainScreen(new Intent()); app.upnp.LoopbackUpnp host = new app.upnp.LoopbackUpnp()) {
            AndroidUpnpService service = screen.service;
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // Writes an all-black 37 by 37 RGB PNG with ImageIO. Its width of 37 is what the badge
            // is checked for later.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(37, 37, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            // publish serves the local device over loopback, with the PNG as its icon and the
            // Transport and Rendering services bound. It returns the RemoteDevice that a control
            // point sees.
            org.jupnp.model.meta.RemoteDevice tv = host.publish(new org.jupnp.model.meta.LocalDevice(
                    new org.jupnp.model.meta.DeviceIdentity(org.jupnp.model.types.UDN.valueOf("icon-av")), new org.jupnp.model.types.UDADeviceType("MediaRenderer", 1),
                    new org.jupnp.model.meta.DeviceDetails("Den"), new org.jupnp.model.meta.Icon("image/png", 37, 37, 24, "icon.png", png.toByteArray()),
                    new org.jupnp.model.meta.LocalService[]{app.upnp.avrenderer.UPnPAVRendererTest.bind(app.upnp.avrenderer.UPnPAVRendererTest.Transport.class), app.upnp.avrenderer.UPnPAVRendererTest.bind(app.upnp.avrenderer.UPnPAVRendererTest.Rendering.class)}));
            service.getControlPoint().getRegistry().addDevice(tv);
            waitFor(() -> service.getRenderers().get(tv) != null);
            // the device's icon (37 pixels wide) is not fetched yet: its place holds the app's icon
            java.lang.reflect.Field field = AndroidUpnpService.class.getDeclaredField("deviceIcons");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            java.util.Map<org.jupnp.model.meta.Device, android.graphics.Bitmap> icons = (java.util.Map<org.jupnp.model.meta.Device, android.graphics.Bitmap>) field.get(service);
            // Caching a 1-pixel bitmap under the device means that activating it shows a badge 1
            // pixel wide.
            icons.put(tv, android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
            service.setActiveDevice(tv);
            MainScreen.idle();
            android.widget.ImageView badge = screen.activity.findViewById(R.id.badge);
            // A width of 1 proves the badge came from the seeded cache and not from the device's
            // icon.
            assertEquals(1, ((android.graphics.drawable.BitmapDrawable) badge.getDrawable()).getBitmap().getWidth());
            // it is fetched in the background while Now Playing shows
            icons.clear();
            service.getDeviceIcon(tv);
            // Passes once the badge shows a 37-wide bitmap, meaning Now Playing redrew after the
            // fetch finished.
            waitFor(() -> badge.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) badge.getDrawable()).getBitmap().getWidth() == 37);
        }
    }

    /** Playback on another renderer counts as activity for the inactivity watchdog while it plays. */
    @Test
    public void playbackOnAnotherRendererFeedsTheWatchdog() throws Exception {
        try (MainScreen screen = new MainScreen(new Intent())) {
            AndroidUpnpService service = screen.service;
            // Gets a UPnP AV renderer from SubtitleMenuTest's helper.
            app.upnp.avrenderer.UPnPAVRenderer tv = SubtitleMenuTest.avRenderer(service, "watchdog-av");
            // The count is taken as a baseline, because other tasks may already be running.
            int idle = com.evvera.android.utils.Watchdog.getTaskCount();
            service.setActiveDevice(tv.getDevice());
            MainScreen.idle();
            // the renderer reports that it plays, then that it stopped
            tv.getPlaylist().setState(TransportState2.Playing);
            // Playing on the active renderer adds exactly one Watchdog task, and Stopped removes
            // it, back to the baseline.
            assertEquals(idle + 1, com.evvera.android.utils.Watchdog.getTaskCount());
            tv.getPlaylist().setState(TransportState2.Stopped);
            assertEquals(idle, com.evvera.android.utils.Watchdog.getTaskCount());
        }
    }

    @Test
    public void songFromAnotherAppPlaysPausesAndGetsASleepTimer() throws Exception {
        try (MediaFiles files = new MediaFiles()) {
            // The 20000 zero bytes are only served. Playback is judged by the shadow player's
            // state.
            String url = files.put("/song.mp3", new byte[20000]);
            // the renderer hands the stream to Android's player, the host's shadow: told its length
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/mpeg");
            // forwardedByMainActivity wraps the VIEW intent the way the main activity passes it on
            // to the tab screen.
            try (MainScreen screen = new MainScreen(MainScreen.forwardedByMainActivity(view))) {
                AndroidUpnpService service = screen.service;
                waitFor(() -> service.getPlaylist().getState() == TransportState2.Playing);
                // A non-null resource for the URL shows that the selected item is this song.
                assertNotNull(service.getPlaylist().getSelectedItem().findResource(url));

                // another song opened while one plays: the chooser's "Enqueue and play" plays it
                String next = files.put("/next.mp3", new byte[20000]);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next), new ShadowMediaPlayer.MediaInfo(60000, 0));
                // deliver hands the second intent to the open screen. While a song plays, this
                // raises the chooser dialog tapped next.
                screen.deliver(MainScreen.forwardedByMainActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(next), "audio/mpeg")));
                tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.list), screen.activity.getString(R.string.enqueue_and_play));
                waitFor(() -> service.getPlaylist().getSelectedItem().findResource(next) != null && service.getPlaylist().getState() == TransportState2.Playing);

                Toolbar toolbar = screen.activity.findViewById(R.id.toolbar);
                // The toolbar subtitle must equal the service's friendly name for the active
                // renderer.
                assertEquals(service.getRendererFriendlyName(), String.valueOf(toolbar.getSubtitle()));

                tap(screen.activity.findViewById(R.id.play_pause_button));
                waitFor(() -> service.getPlaylist().getState() == TransportState2.Paused);

                tap(screen.activity.findViewById(R.id.button_overflow));
                tapRow(shownPopupList(), screen.activity.getString(R.string.sleep_timer));
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                // The positive button accepts the dialog's current choice, and a non-null timer
                // shows that one was started.
                tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                assertNotNull(service.getSleepTimer());

                // the mini player, on the Playlist tab, while the song is paused
                ((com.google.android.material.bottomnavigation.BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_PLAYLIST);
                MainScreen.idle();
                assertEquals(android.view.View.VISIBLE, screen.activity.findViewById(R.id.mini_player).getVisibility());
            }
        }
    }

    /** The volume control the Now Playing settings choose, buttons, is the one shown. */
    @Test
    public void volumeControlTypeChoosesButtons() {
        // Uses commit so both settings are written before the screen reads them while building its
        // layout.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("show_volume_bar_mode", "on").putString("volume_control_type", "button").commit();
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.volume_button_panel).getVisibility());
            assertEquals(View.GONE, screen.activity.findViewById(R.id.volume_slider_panel).getVisibility());
        }
    }
}
