package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import castdevice.CastDevice;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player.TransportState2;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A Cast device announced over mDNS on loopback, found by the engine service's Cast discovery,
 * chosen as renderer and played to through the service.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastDiscoveryTest {

    static <T> T await(Callable<T> value, T expected) throws Exception {
        for (int i = 0; i < 200 && !expected.equals(value.call()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return value.call();
    }

    /** The Cast device named name, once the service found it, chosen as its renderer. */
    static AbstractRenderer choose(AndroidUpnpService service, String name) throws Exception {
        Callable<Device> found = () -> {
            for (Device d : service.getRendererDevices())
                if (name.equals(d.getDetails().getFriendlyName()))
                    return d;
            return null;
        };
        for (int i = 0; i < 600 && found.call() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Device device = found.call();
        assertNotNull(device);
        service.setActiveDevice(device);
        assertEquals(device, service.getActiveRenderer().getDevice());
        return service.getActiveRenderer();
    }

    /** The engine service, the Cast device announced under name on loopback, where its discovery is told to look. */
    static ServiceController<AndroidUpnpService> engineFinding(CastDevice cast, String name) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        cast.announce(loopback, name.replace(' ', '-'), name);
        System.setProperty("googlecast.discovery.address", loopback.getHostAddress());
        return Robolectric.buildService(AndroidUpnpService.class).create();
    }

    @Test
    public void discoveredCastDeviceIsChosenAndPlayedTo() throws Exception {
        // the Cast renderer refuses to play within 5 s of a close, counted from boot on a fresh clock
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("chromecast_preserve_multichannel_audio", true).putBoolean("chromecast_enable_ac3_passthrough", true).commit();
        CastDevice cast = new CastDevice();
        // named after its port: other runs on this machine may announce theirs at the same time
        String name = "Living room " + cast.start();
        ServiceController<AndroidUpnpService> controller = engineFinding(cast, name);
        AndroidUpnpService service = controller.get();
        try {
            AbstractRenderer renderer = choose(service, name);

            DIDLItem song = AndroidUpnpServiceTest.item("song", "http://127.0.0.1:9/song.mp3");
            song.setAlbumArtURI("http://127.0.0.1:9/cover.jpg");
            service.getPlaylist().appendItems(List.of(song));
            service.playFromPlaylist(renderer.getPlaylistPlaybackControls(), song, true, false);
            assertEquals("PLAYING", await(cast::getPlayerState, "PLAYING"));
            // the cover is given at the address the media is, the one the device reaches this host at
            Map media = (Map) cast.received("urn:x-cast:com.google.cast.media").stream().filter(m -> "LOAD".equals(m.get("type"))).findFirst().get().get("media");
            String cover = (String) ((Map) ((List) ((Map) media.get("metadata")).get("images")).get(0)).get("url");
            assertEquals(String.valueOf(media.get("contentId")).replace("song.mp3", "cover.jpg"), cover);
            assertEquals(TransportState2.Playing, await(service.getPlaylist()::getState, TransportState2.Playing));
            service.pausePlayback(renderer.getPlaylistPlaybackControls());
            assertEquals(TransportState2.Paused, await(service.getPlaylist()::getState, TransportState2.Paused));
            service.seek(30);
            assertEquals(30.0, await(cast::getPosition, 30.0), 0.01);
            service.setVolume(renderer.getMaxVolume() / 2);
            assertEquals(0.5, await(cast::getVolumeLevel, 0.5), 0.001);
            service.stop();
            assertEquals("IDLE", await(cast::getPlayerState, "IDLE"));
            assertEquals(TransportState2.Stopped, await(service.getPlaylist()::getState, TransportState2.Stopped));

            // a FLAC track is given through the engine's transcoding server, as the Chromecast settings say
            DIDLItem flac = AndroidUpnpServiceTest.item("flac", "http://127.0.0.1:9/song.flac");
            flac.getResources().get(0).setProtocolInfo("http-get:*:audio/flac:*");
            service.getPlaylist().appendItems(List.of(flac));
            service.playFromPlaylist(renderer.getPlaylistPlaybackControls(), flac, true, false);
            Callable<String> loaded = () -> cast.received("urn:x-cast:com.google.cast.media").stream().filter(m -> "LOAD".equals(m.get("type")))
                    .map(m -> String.valueOf(((Map) m.get("media")).get("contentId"))).reduce((a, b) -> b).get();
            await(() -> loaded.call().contains("flac"), true);
            assertTrue(loaded.call(), loaded.call().contains("/chromecast/transcode?") && loaded.call().contains("preserveMultichannelAudio=true&enableAC3Passthrough=true"));

            // Chromecast transcoding switched off, the device found already: the track is given as it is
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chromecast_enable_transcoding", false).commit();
            service.playFromPlaylist(renderer.getPlaylistPlaybackControls(), flac, true, false);
            assertTrue(loaded.call(), await(() -> loaded.call().endsWith("/song.flac"), true));

            // on again, with the preferred transcoding method 'Media server' and no remote server saved: none transcodes
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chromecast_enable_transcoding", true)
                    .putString("chromecast_preferred_transcoding_method", "2").commit();
            DIDLItem other = AndroidUpnpServiceTest.item("other", "http://127.0.0.1:9/other.flac");
            other.getResources().get(0).setProtocolInfo("http-get:*:audio/flac:*");
            service.getPlaylist().appendItems(List.of(other));
            service.playFromPlaylist(renderer.getPlaylistPlaybackControls(), other, true, false);
            assertTrue(loaded.call(), await(() -> loaded.call().endsWith("/other.flac"), true));
        } finally {
            controller.destroy();
            System.clearProperty("googlecast.discovery.address");
            cast.stop();
        }
    }

    /** An unmute evented while the main thread is busy, and a volume change after it, before the thread reads them. */
    @Test
    public void unmuteIsShownThoughTheVolumeChangesBeforeItIsRead() throws Exception {
        CastDevice cast = new CastDevice();
        String name = "Kitchen " + cast.start();
        ServiceController<AndroidUpnpService> controller = engineFinding(cast, name);
        try {
            AndroidUpnpService service = controller.get();
            AbstractRenderer renderer = choose(service, name);
            service.setMute(true);
            assertEquals(true, await(renderer::getMute, true));
            service.setMute(false);
            Thread.sleep(1500);
            service.setVolume(renderer.getMaxVolume() / 4);
            Thread.sleep(1500);
            assertEquals(false, await(renderer::getMute, false));
        } finally {
            controller.destroy();
            System.clearProperty("googlecast.discovery.address");
            cast.stop();
        }
    }
}
