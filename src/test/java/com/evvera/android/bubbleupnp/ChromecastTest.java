package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.rowOf;
import static com.evvera.android.bubbleupnp.MainScreen.shownPopupList;
import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.gms.ShadowGoogleApiAvailability;
import castdevice.CastDevice;
import com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player.TransportState2;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.real1.bebin2tv.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.RemoteDevice;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import playservices.CastRouteProvider;

/**
 * With Play services present, a Cast device that they hand to the app (a MediaRouter
 * route, through the stand-ins of Play services' route provider and Cast client) becomes a
 * ChromecastRenderer, paired with the device's DIAL device; played to, and given a subtitle from
 * Now Playing, which the subtitle host serves; its menu entries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ChromecastTest {
    /**
     * The app's own message namespace: subtitle commands are looked up in the device's log under
     * it.
     */
    static final String NAMESPACE = "urn:x-cast:com.evvera.android.bubbleupnp";

    /**
     * A fresh directory for each test, holding the picked .srt and the generated .mkv.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A Cast device on loopback (or at address), found by SSDP (its DIAL device) and handed over by Play services. */
    static class Chromecast implements AutoCloseable {
        /**
         * Started in the constructor, and its port names both devices "chromecast-<port>", so the
         * DIAL device and the Play services device carry the same id.
         */
        final CastDevice cast = new CastDevice();
        final RemoteDevice dial;
        final com.google.android.gms.cast.CastDevice castDevice;
        final CastRouteProvider playServices;

        /**
         * Loopback with a default name; the three-argument constructor does the work.
         */
        Chromecast(AndroidUpnpService service) throws Exception {
            this(service, InetAddress.getLoopbackAddress(), "Living room");
        }

        Chromecast(AndroidUpnpService service, String name) throws Exception {
            this(service, InetAddress.getLoopbackAddress(), name);
        }

        /**
         * The DIAL device is in the registry before Play services report the cast device, and the
         * constructor returns only once the service holds a ChromecastRenderer for it, so callers
         * can activate it straight away.
         */
        Chromecast(AndroidUpnpService service, InetAddress address, String name) throws Exception {
            int port = cast.start(address);
            dial = cast.dialDevice("chromecast-" + port, name);
            service.getControlPoint().getRegistry().addDevice(dial);
            castDevice = new com.google.android.gms.cast.CastDevice("chromecast-" + port, name, "Chromecast", "1.36",
                    address, port, com.google.android.gms.cast.CastDevice.CAPABILITY_VIDEO_OUT
                    | com.google.android.gms.cast.CastDevice.CAPABILITY_AUDIO_OUT, true);
            playServices = CastRouteProvider.install(service);
            // Announcing the device through the route provider is what makes the service create
            // the renderer waited for below.
            playServices.addDevice(castDevice);
            waitFor(() -> service.getRenderers().get(dial) instanceof ChromecastRenderer);
        }

        /** Makes the device the active renderer, and waits for its receiver (a play sent before it is connected fails). */
        ChromecastRenderer activate(AndroidUpnpService service) throws InterruptedException {
            // The switch goes by the DIAL device; the renderer is then read back as the service's
            // active one.
            service.setActiveDevice(dial);
            ChromecastRenderer renderer = (ChromecastRenderer) service.getActiveRenderer();
            // checkActionPossible throws ActionException until the receiver is connected, so the
            // poll turns a throw into false and keeps trying; the result is asserted, so a timeout
            // fails here rather than at the first play.
            assertTrue(AndroidUpnpServiceTest.await(() -> {
                try {
                    renderer.checkActionPossible();
                    return true;
                } catch (org.jupnp.model.action.ActionException e) {
                    return false;
                }
            }));
            return renderer;
        }

        @Override
        public void close() throws Exception {
            // Try-with-resources closes in reverse order, so the device stops before the
            // MainScreen declared ahead of it.
            cast.stop();
        }
    }

    @Test
    public void castDeviceFromPlayServicesIsPlayedToAndGivenASubtitle() throws Exception {
        // A concurrent map, because the HTTP server's handler thread writes to it while the test
        // thread reads it.
        Map<String, byte[]> uploads = new ConcurrentHashMap<>();
        HttpServer subtitleHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each upload is stored under its filename query value with "filename=" stripped; the
        // reply is 200 with no body, as -1 means no content length.
        subtitleHost.createContext("/subtitleupload", exchange -> {
            uploads.put(exchange.getRequestURI().getQuery().replace("filename=", ""), exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        subtitleHost.start();
        // Sends the app's subtitle uploads to this server; the property is cleared in finally.
        System.setProperty("cast.subtitle.host", "http://127.0.0.1:" + subtitleHost.getAddress().getPort());
        try (MainScreen screen = new MainScreen(new Intent()); Chromecast chromecast = new Chromecast(screen.service)) {
            AndroidUpnpService service = screen.service;
            CastDevice cast = chromecast.cast;
            AbstractRenderer renderer = chromecast.activate(service);
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/movie.mp4"), "video/mp4"));
            // (the first load probes the stream through the transcoding server: up to the engine tests' 2 minutes on a busy machine)
            assertTrue(AndroidUpnpServiceTest.await(() -> "PLAYING".equals(cast.getPlayerState()) && service.getPlaylist().getState() == TransportState2.Playing));
            // Each wait checks both the device's state and the app's playlist, so the command had
            // to reach the device and its status had to come back.
            service.pausePlayback(renderer.getPlaylistPlaybackControls());
            waitFor(() -> "PAUSED".equals(cast.getPlayerState()) && service.getPlaylist().getState() == TransportState2.Paused);
            service.seek(30);
            // The seek target of 30 should appear as the device's position, within 0.01.
            waitFor(() -> Math.abs(cast.getPosition() - 30) < 0.01);
            // Half the renderer's maximum should arrive as device level 0.5; for example, a
            // maximum of 100 gives 50, which is 0.5 of the range.
            service.setVolume(renderer.getMaxVolume() / 2);
            waitFor(() -> Math.abs(cast.getVolumeLevel() - 0.5) < 0.001);

            // Now Playing's subtitle dialog: a picked .srt, uploaded and set on the receiver
            NowPlayingFragment nowPlaying = screen.activity.getNowPlayingFragment();
            nowPlaying.onOptionsItemSelected(new RoboMenuItem(387));
            MainScreen.idle();
            // The tap starts the file picker for a result; the shadow records that request so
            // receiveResult can answer it with the file's Uri.
            tap(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.choose_srt_subtitle_file));
            ShadowActivity.IntentForResult picker = shadowOf(screen.activity).getNextStartedActivityForResult();
            File srt = folder.newFile("film.srt");
            // (its last cue ends with one line break, as many files do)
            Files.writeString(srt.toPath(), "1\r\n00:00:01,000 --> 00:00:02,000\r\nPicked\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nLast\r\n");
            shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
            // Waits for a LOAD_SUBTITLE whose filename is one that reached the upload host, which
            // ties the command to a real upload.
            waitFor(() -> cast.received(NAMESPACE).stream().anyMatch(m -> "LOAD_SUBTITLE".equals(m.get("command")) && uploads.containsKey(m.get("filename"))));
            // Only one file is uploaded in this test, so the first key is it.
            String filename = uploads.keySet().iterator().next();
            assertTrue(new String(uploads.get(filename), "UTF-8").contains("WEBVTT"));
            // The SRT arrived converted: CRLF became LF and the comma before the milliseconds
            // became a dot, and the last cue kept its closing line break although the source ended
            // with only one.
            assertTrue(new String(uploads.get(filename), "UTF-8").contains("2\n00:00:03.000 --> 00:00:04.000\nLast\n"));

            // its appearance, from the same dialog: the device's fonts offered, one picked, bold set
            nowPlaying.onOptionsItemSelected(new RoboMenuItem(387));
            MainScreen.idle();
            tap(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.change_subtitles_appearance));
            AlertDialog appearance = (AlertDialog) ShadowDialog.getLatestDialog();
            // The row is picked by its text; the message below expects that font at index 1.
            tapRow(appearance.getListView(), "Droid Serif");
            tap(appearance.findViewById(R.id.bold));
            waitFor(() -> cast.received(NAMESPACE).stream().anyMatch(m -> "SET_SUBTITLE_FONT_INDEX".equals(m.get("command")) && ((Number) m.get("index")).intValue() == 1)
                    && cast.received(NAMESPACE).stream().anyMatch(m -> "SET_SUBTITLE_BOLD".equals(m.get("command")) && Boolean.TRUE.equals(m.get("isBold"))));

            // the device goes: so does its renderer
            chromecast.playServices.removeDevice(chromecast.castDevice);
            // Dropping the Play services device is enough to remove the renderer; the DIAL device
            // is left in the registry here.
            waitFor(() -> service.getRenderers().get(chromecast.dial) == null);
        } finally {
            // Reset in finally, even when an assertion fails.
            System.clearProperty("cast.subtitle.host");
            subtitleHost.stop(0);
        }
    }

    /** Now Playing's audio and video track pickers, for a video with two of each, have the picked track played. */
    @Test
    public void trackPickersHaveThePickedTracksPlayed() throws Exception {
        File movie = new File(folder.getRoot(), "tracks.mkv");
        // Needs ffmpeg on the path. It builds a 5-second mkv from two 64x64 colour sources and two
        // sine sources, and one -map per input keeps all four streams, which gives each picker two
        // choices. A nonzero exit fails here.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=size=64x64:duration=5", "-f", "lavfi", "-i", "color=c=red:size=64x64:duration=5",
                "-f", "lavfi", "-i", "sine=duration=5", "-f", "lavfi", "-i", "sine=frequency=880:duration=5",
                "-map", "0", "-map", "1", "-map", "2", "-map", "3", "-c:v", "mpeg4", "-c:a", "aac", movie.getPath()).inheritIO().start().waitFor());
        // Closed in reverse order: the device first, then the screen, then the file server.
        try (com.evvera.android.bubbleupnp.renderer.MediaFiles files = new com.evvera.android.bubbleupnp.renderer.MediaFiles();
             MainScreen screen = new MainScreen(new Intent()); Chromecast chromecast = new Chromecast(screen.service)) {
            AbstractRenderer renderer = chromecast.activate(screen.service);
            String url = files.put("/tracks.mkv", Files.readAllBytes(movie.toPath()));
            screen.service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/x-matroska"));
            NowPlayingFragment nowPlaying = screen.activity.getNowPlayingFragment();
            // the audio track picker (386), then the video track picker (385): the second track of each
            for (String picked : new String[]{"audioTrackPos=1&", "audioTrackPos=1&videoTrackPos=1"}) {
                // Track lists fill only once the loaded file has been probed, so each pass waits
                // for two of each before it opens a picker.
                assertTrue(AndroidUpnpServiceTest.await(() -> renderer.getAudioTracks().size() == 2 && renderer.getVideoTracks().size() == 2));
                nowPlaying.onOptionsItemSelected(new RoboMenuItem(picked.endsWith("&") ? 386 : 385));
                MainScreen.idle();
                ListView tracks = ShadowDialog.getLatestDialog().findViewById(R.id.list);
                // Position 1 and id 1 act as a tap on the second row; the adapter builds its view
                // so the click listener receives a real row.
                tracks.performItemClick(tracks.getAdapter().getView(1, null, tracks), 1, 1);
                MainScreen.idle();
                // A LOAD whose URL carries the picked position shows that the pick reloaded the
                // content.
                assertTrue(AndroidUpnpServiceTest.await(() -> loaded(chromecast.cast).stream().anyMatch(u -> u.contains(picked))));
            }
        }
    }

    /** The content addresses the device was given to load, in order. */
    static List<String> loaded(CastDevice cast) {
        // Keeps the media namespace's LOAD messages and takes each one's media.contentId; get
        // returns Object, so media is cast to a raw Map.
        return cast.received("urn:x-cast:com.google.cast.media").stream().filter(m -> "LOAD".equals(m.get("type")))
                .map(m -> (String) ((Map) m.get("media")).get("contentId")).collect(Collectors.toList());
    }

    @Test
    public void videoReachesTheChromecastThroughTheTranscodingServerWithItsSettings() throws Exception {
        // Committed before MainScreen starts the engine. Each setting turns into one query
        // parameter checked below; for example, chromecast_max_bitrate "3000" becomes
        // maxVideoKbits=3000, and hardware transcoding false becomes enableGPUTranscoding=false.
        BasePreferenceActivity.getPrefs().edit().putBoolean("chromecast_force_video_transcode", true).putBoolean("chromecast_enforce_max_bitrate", true)
                .putBoolean("chromecast_enable_ac3_passthrough", true)
                .putString("chromecast_max_bitrate", "3000").putString("chromecast_x264_preset", "fast")
                .putBoolean("chromecast_use_hardware_transcoding", false).commit();
        // (a device on the network: its address is put in place of loopback in the transcoding server's)
        try (MainScreen screen = new MainScreen(new Intent());
             Chromecast chromecast = new Chromecast(screen.service, AndroidUpnpServiceTest.networkAddress(screen.service), "Living room")) {
            AndroidUpnpService service = screen.service;
            chromecast.activate(service);
            Intent video = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/movie.mp4"), "video/mp4");
            service.playIntent(null, video);
            assertTrue(AndroidUpnpServiceTest.await(() -> !loaded(chromecast.cast).isEmpty()));
            // The first LOAD's content id is the transcoding URL rather than the source address.
            Uri transcode = Uri.parse(loaded(chromecast.cast).get(0));
            assertTrue(transcode.getPath(), transcode.getPath().endsWith(BubbleUPnPServer.TRANSCODE_PATH));
            assertEquals(AndroidUpnpServiceTest.networkAddress(service).getHostAddress(), transcode.getHost());
            assertEquals("true", transcode.getQueryParameter("forceVideoTranscode"));
            assertEquals("3000", transcode.getQueryParameter("maxVideoKbits"));
            assertEquals("true", transcode.getQueryParameter("enforceMaxVideoKbits"));
            assertEquals("fast", transcode.getQueryParameter("x264preset"));
            assertEquals("false", transcode.getQueryParameter("enableGPUTranscoding"));
            assertEquals("true", transcode.getQueryParameter("enableAC3Passthrough"));

            // With transcoding switched off, the next load passes the source URL through
            // unchanged.
            BasePreferenceActivity.getPrefs().edit().putBoolean("chromecast_enable_transcoding", false).commit();
            service.playIntent(null, video);
            // The wait is for more than one, because the first LOAD stays in the device's log.
            waitFor(() -> loaded(chromecast.cast).size() > 1);
            assertEquals("http://127.0.0.1:9/movie.mp4", loaded(chromecast.cast).get(1));
        }
    }

    /** Two Cast devices at one address (a Cast group and its leader): each drives its own DIAL device, whichever comes first. */
    @Test
    public void castDevicesAtOneAddressArePairedWithTheirOwnDialDevices() throws Exception {
        // Both devices sit on loopback, so they share an address and differ only by port and name.
        try (MainScreen screen = new MainScreen(new Intent()); Chromecast vpn = new Chromecast(screen.service, "G4 Vpn");
             Chromecast alone = new Chromecast(screen.service, "G4 Alone")) {
            // handed over again, now that both DIAL devices are known
            vpn.playServices.removeDevice(vpn.castDevice);
            waitFor(() -> screen.service.getRenderers().get(vpn.dial) == null);
            vpn.playServices.addDevice(vpn.castDevice);
            waitFor(() -> screen.service.getRenderers().get(vpn.dial) instanceof ChromecastRenderer);
            // Each renderer holds its own CastDevice, matched to its own DIAL device.
            assertEquals(vpn.castDevice, ((ChromecastRenderer) screen.service.getRenderers().get(vpn.dial)).getCastDevice());
            assertEquals(alone.castDevice, ((ChromecastRenderer) screen.service.getRenderers().get(alone.dial)).getCastDevice());
        }
    }

    @Test
    public void deviceMenuRebootsTheChromecastAndOpensItsTranscodingSettings() throws Exception {
        // Committed before MainScreen builds the activity, so the bottom navigation has a devices
        // tab to switch to.
        BasePreferenceActivity.getPrefs().edit().putBoolean("show_devices_tab", true).commit();
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN)); Chromecast chromecast = new Chromecast(screen.service)) {
            ((BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_DEVICES);
            MainScreen.idle();
            ListView renderers = screen.activity.findViewById(R.id.renderer_list);
            // the device as the registry holds it (its SSDP announcement may renew the one the test added)
            java.util.function.Supplier<Object> dial = () -> screen.service.getRenderers().keySet().stream()
                    .filter(d -> d.getIdentity().getUdn().equals(chromecast.dial.getIdentity().getUdn())).findFirst().orElse(null);
            // The row is looked up through the supplier on every try, because the registry's
            // instance of the device may change.
            waitFor(() -> rowOf(renderers, dial.get()) != null);

            tap(rowOf(renderers, dial.get()).findViewById(R.id.button_overflow));
            // Picks the reboot entry by its text from the overflow popup.
            tapRow(shownPopupList(), screen.activity.getString(R.string.reboot));
            // Exactly one reboot is counted on the device.
            waitFor(() -> chromecast.cast.getReboots() == 1);

            tap(rowOf(renderers, dial.get()).findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.chromecast_transcoding));
            // Checks only that the settings screen's intent was started; the screen itself is not
            // built.
            assertEquals(ChromecastPrefsActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
