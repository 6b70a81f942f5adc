/*
 * Drives a CastRenderer against a CastDevice listening on a local port, issuing transport and
 * volume calls and polling the device's and the renderer's state until each change shows. One test
 * walks through setting a URI with DIDL metadata, play, pause, seek, volume and stop, then a
 * dropped connection, after which the renderer reports stopped and refuses to play.
 */
package com.evvera.upnp.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import castdevice.CastDevice;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.robolectric.RobolectricTestRunner;

/** A Google Cast device as a UPnP AV renderer: play, pause, seek, volume, stop and a lost link on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class CastRendererTest {

    /**
     * Polls up to 100 times 50 ms apart, about 5 seconds, and returns the last value even on
     * timeout, so the caller's assertEquals prints the value actually seen.
     */
    static <T> T await(Callable<T> value, T expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(value.call()); i++) Thread.sleep(50);
        return value.call();
    }

    @Test
    public void playsPausesSeeksAndSetsVolume() throws Exception {
        // the renderer refuses to play within 5 s of a close, counted from boot on a fresh clock
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10));
        CastDevice device = new CastDevice();
        int port = device.start();
        CastRenderer renderer = new CastRenderer("uuid:cast-1", "127.0.0.1", port, "Living room", false, "YOUR_CAST_APP_ID",
                () -> null, BubbleUpnpApp.getInstance2().getImageCache(), null, false,
                new LastChange(new AVTransportLastChangeParser()), new LastChange(new RenderingControlLastChangeParser()));
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:03:00.000\">http://127.0.0.1:9/song.mp3</res></item></DIDL-Lite>";
        // The device is only told this URL; the test never fetches it.
        renderer.setAVTransportURI(URI.create("http://127.0.0.1:9/song.mp3"), didl);

        renderer.play();
        assertEquals("PLAYING", await(device::getPlayerState, "PLAYING"));
        assertEquals(TransportState.PLAYING, await(() -> renderer.getTransportInfo().getCurrentTransportState(), TransportState.PLAYING));

        renderer.pause();
        assertEquals(TransportState.PAUSED_PLAYBACK, await(() -> renderer.getTransportInfo().getCurrentTransportState(), TransportState.PAUSED_PLAYBACK));
        // The seek target is in milliseconds: 30000 shows up on the device as position 30.0
        // seconds.
        renderer.seek(30000);
        assertEquals(30.0, await(device::getPosition, 30.0), 0.01);

        renderer.setVolume(10);
        // Volume 10 reaches the device as level 0.5, and the renderer then reports 10 back.
        assertEquals(0.5, await(device::getVolumeLevel, 0.5), 0.001);
        assertEquals(10, (int) await(renderer::getVolume, 10));

        renderer.stop();
        assertEquals("IDLE", await(device::getPlayerState, "IDLE"));

        // a lost link stops the renderer, which then refuses to play for a while
        renderer.play();
        assertEquals(TransportState.PLAYING, await(() -> renderer.getTransportInfo().getCurrentTransportState(), TransportState.PLAYING));
        // Dropping the device's connections must move the renderer to STOPPED, and the next play
        // must throw with the recent-close message.
        device.dropConnections();
        assertEquals(TransportState.STOPPED, await(() -> renderer.getTransportInfo().getCurrentTransportState(), TransportState.STOPPED));
        try {
            renderer.play();
            fail();
        } catch (AVTransportException e) {
            assertEquals("play disabled due to recent close", e.getMessage());
        }
        // Shuts the renderer down before stopping the device.
        renderer.shutdown(true);
        device.stop();
    }
}
