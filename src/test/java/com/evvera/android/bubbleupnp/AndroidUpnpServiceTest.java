/*
 * Integration tests that create the real engine service under Robolectric and drive it through
 * playIntent, playlist calls and renderer calls. Renderers, UPnP discovery and the media server
 * work on other threads, so outcomes are polled with await, which idles the main looper between
 * checks. Shared helpers build queue items, find the service's own OpenHome renderer, read the URI
 * an AV renderer was given, pick an IPv4 bind address and wait for the playback executor to drain.
 * Shared preferences committed before create choose which parts start. Most tests destroy their
 * controller in finally because the service keeps ports and threads open.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import app.album.PlayQueue;
import app.upnp.avrenderer.UPnPAVRendererTest;

import com.evvera.android.bubbleupnp.renderer.MediaFiles;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.Player;

import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.LocalDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The engine service as the app starts it: its local renderer found in its registry and made the
 * active renderer, content from another app queued and played there, the sleep timer; playback
 * moved to its OpenHome renderer; the queue's rules; saved playlists loaded back; downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidUpnpServiceTest {

    @Test
    public void playsSharedContentOnItsLocalRendererAndStopsOnTheSleepTimer() throws Exception {
        // the local media server needs the cloud keys of a release build; the renderer is enough here
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            assertTrue(AndroidUpnpService.isFlagEnabled());
            assertTrue(service.hasServiceRegistry());
            // The active renderer is chosen asynchronously after the registry finds the local
            // device, so it is polled rather than read right after create.
            assertTrue(await(() -> service.getActiveRenderer() != null));
            assertNotNull(service.getLocalRenderer());
            // assertSame requires the very same object, not just an equal one.
            assertSame(service.getLocalDevice(), service.getActiveRenderer());
            assertTrue(service.isLocalRenderer(service.getActiveRenderer()));

            // Port 9 on loopback has no server. That is enough here, because only the queue and a
            // state change away from Stopped are checked; the title travels in the "song" extra.
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/song.mp3"), "audio/mpeg").putExtra("song", "Song");
            service.playIntent(null, view);
            assertEquals(1, service.getPlaylist().count());
            assertEquals("Song", service.getPlaylist().getSelectedItem().getTitle());
            // the local renderer takes the address and starts loading it (nothing answers there)
            assertTrue(await(() -> service.getPlaylist().getState() != Player.TransportState2.Stopped));

            // false here, unlike the end-of-track test below, so the timer is expected to fire
            // after exactly its minute.
            service.startSleepTimer(1, false);
            assertEquals(1, service.getSleepTimer().getDurationMinutes());
            // idleFor advances the paused main looper's virtual clock by one minute at once; the
            // timer being gone afterwards shows it ran on that clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertNull(service.getSleepTimer());
        } finally {
            controller.destroy();
        }
    }

    /**
     * The renderer's own settings: one that takes no SHOUTcast is given a SHOUTcast
     * stream through the local media server's SHOUTcast proxy.
     */
    @Test
    public void aRendererWithoutShoutcastGetsTheStreamThroughTheProxy() throws Exception {
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            // This test leaves the local media server enabled, so it is awaited as well; its URL
            // gives the proxy prefix checked below.
            assertTrue(await(() -> service.getActiveRenderer() != null && service.getLocalMediaServer() != null));
            app.upnp.avrenderer.UPnPAVRenderer renderer = (app.upnp.avrenderer.UPnPAVRenderer) service.getActiveRenderer();
            // Per-renderer settings are keyed by setting name plus the renderer's UDN, so only
            // this renderer is marked as lacking SHOUTcast.
            BasePreferenceActivity.getPrefs().edit().putBoolean("supports_shoutcast_" + renderer.getUDN(), false).commit();
            // The album extra set to DIDLItem.SHOUTCAST_ALBUM_NAME is what makes this item a
            // SHOUTcast stream in the test.
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/radio"), "audio/mpeg")
                    .putExtra("song", "Radio").putExtra("album", DIDLItem.SHOUTCAST_ALBUM_NAME));
            String proxy = service.getLocalMediaServer().getUrl(com.evvera.android.bubbleupnp.mediaserver.servlet.ShoutcastProxyServlet.CONTEXT_PATH);
            // Only the prefix, the proxy's URL followed by "/", is compared; what comes after it
            // is not pinned down.
            assertTrue(await(() -> trackUri(renderer).startsWith(proxy + "/")));
        } finally {
            controller.destroy();
        }
    }

    /** With "Check supported formats" on, a type the renderer doesn't list is not sent to it (an error shows); off, it is. */
    @Test
    public void aTypeTheRendererDoesntListIsSentOnlyWithTheFormatCheckOff() throws Exception {
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            assertTrue(await(() -> service.getActiveRenderer() != null));
            app.upnp.avrenderer.UPnPAVRenderer renderer = (app.upnp.avrenderer.UPnPAVRenderer) service.getActiveRenderer();
            // Checked first, so the test fails here, with a clear cause, if the renderer's list
            // includes audio/basic.
            assertFalse(renderer.getSupportedMimeType().contains("audio/basic"));
            String url = "http://127.0.0.1:9/song.au";
            Intent au = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/basic").putExtra("song", "Song");
            service.playIntent(null, au);
            // String.valueOf turns a missing toast (null) into "null", so contains returns false
            // instead of throwing while await polls.
            assertTrue(await(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("no compatible decoder")));
            // trackUri gives "" when the renderer doesn't answer, so this also holds if nothing
            // was loaded at all.
            assertFalse(trackUri(renderer).equals(url));

            // The format check is turned off for this renderer only, and the same intent is sent
            // again.
            BasePreferenceActivity.getPrefs().edit().putBoolean("renderer_mimetype_check_" + renderer.getUDN(), false).commit();
            service.playIntent(null, au);
            assertTrue(await(() -> trackUri(renderer).equals(url)));
        } finally {
            controller.destroy();
        }
    }

    /**
     * A renderer on the network that takes no SHOUTcast is given the SHOUTcast proxy at the
     * address it reaches this device on, not at loopback, and a SHOUTcast v1 station's sound
     * (an "ICY 200 OK" reply) through it.
     */
    @Test
    public void aNetworkRendererGetsTheShoutcastProxyAtTheAddressItReachesThisDeviceOn() throws Exception {
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        assertTrue(await(() -> service.getActiveRenderer() != null && service.getLocalMediaServer() != null));
        // The network device is published on this IPv4 address, so the proxy URL built for it is
        // expected to carry this host and not loopback.
        InetAddress lan = networkAddress(service);
        byte[] sound = "a SHOUTcast v1 station's sound".getBytes();
        // Port 0 lets the system choose a free port, read back with getLocalPort. Closing both
        // resources at the end of the try also stops the station thread.
        try (app.upnp.LoopbackUpnp network = new app.upnp.LoopbackUpnp(lan); java.net.ServerSocket station = new java.net.ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // answers each request with an ICY status line, then its sound
                // Once the server socket is closed, accept throws, the empty catch swallows the
                // exception and isClosed ends the loop.
                while (!station.isClosed()) try (java.net.Socket s = station.accept()) {
                    // Reads and discards the request's header lines up to the blank line; count
                    // only forces the lazy stream to be consumed.
                    new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).lines().takeWhile(l -> !l.isEmpty()).count();
                    // The reply opens with an ICY status line instead of an HTTP one, then sends
                    // the body with no length, and the connection's close ends it.
                    s.getOutputStream().write("ICY 200 OK\r\nicy-name: Radio\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes());
                    s.getOutputStream().write(sound);
                } catch (java.io.IOException e) {
                }
            }).start();
            // A local device built from the Transport and Rendering test services of
            // UPnPAVRendererTest is published over LoopbackUpnp and handed back as the
            // RemoteDevice that the engine is given.
            org.jupnp.model.meta.RemoteDevice device = network.publish(new LocalDevice(
                    new org.jupnp.model.meta.DeviceIdentity(org.jupnp.model.types.UDN.valueOf("lan-av")), new org.jupnp.model.types.UDADeviceType("MediaRenderer", 1),
                    new org.jupnp.model.meta.DeviceDetails("LAN renderer"), new org.jupnp.model.meta.LocalService[]{
                            UPnPAVRendererTest.bind(UPnPAVRendererTest.Transport.class), UPnPAVRendererTest.bind(UPnPAVRendererTest.Rendering.class)}));
            // Adding the device to the registry directly avoids waiting for discovery; the engine
            // still creates its renderer asynchronously, hence the await.
            service.getControlPoint().getRegistry().addDevice(device);
            assertTrue(await(() -> service.getRenderers().get(device) != null));
            service.setActiveDevice(device);
            app.upnp.avrenderer.UPnPAVRenderer renderer = (app.upnp.avrenderer.UPnPAVRenderer) service.getActiveRenderer();
            BasePreferenceActivity.getPrefs().edit().putBoolean("supports_shoutcast_" + renderer.getUDN(), false).commit();
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:" + station.getLocalPort() + "/radio"), "audio/mpeg")
                    .putExtra("song", "Radio").putExtra("album", DIDLItem.SHOUTCAST_ALBUM_NAME));
            String proxy = com.evvera.android.bubbleupnp.mediaserver.servlet.ShoutcastProxyServlet.CONTEXT_PATH + "/";
            assertTrue(await(() -> trackUri(renderer).contains(proxy)));
            String uri = trackUri(renderer);
            // buildUrl with the LAN host and the proxy path must equal the URI up to and including
            // that path, so a loopback host would fail here.
            assertEquals(service.getLocalMediaServer().buildUrl(lan.getHostAddress(), proxy), uri.substring(0, uri.indexOf(proxy) + proxy.length()));
            // Fetching the URI as the renderer would proves that the proxy answers on the LAN
            // address and passes on the station's body byte for byte, with none of the ICY header
            // lines in it.
            assertEquals(new String(sound), new String(java.net.URI.create(uri).toURL().openStream().readAllBytes()));
        } finally {
            controller.destroy();
        }
    }

    /** The engine's first IPv4 network address (where a device on the network is put). */
    static InetAddress networkAddress(AndroidUpnpService service) {
        InetAddress lan = null;
        // Stops at the first Inet4Address. Any other address sets lan back to null and the loop
        // goes on, so a host with only IPv6 addresses ends with null and fails the assertion.
        for (java.util.Iterator<InetAddress> i = service.getServiceRegistry().getNetworkAddressFactory().getBindAddresses(); lan == null && i.hasNext(); )
            lan = i.next() instanceof java.net.Inet4Address a ? a : null;
        assertNotNull(lan);
        return lan;
    }

    /** The address the AV renderer plays ("" if it doesn't answer). */
    static String trackUri(app.upnp.avrenderer.UPnPAVRenderer renderer) {
        try {
            // The position request waits up to 5000 ms. Both a failure and a null URI come back as
            // "", so conditions inside await can compare strings without null checks.
            String uri = renderer.getAVTransportService().requestPositionInfo(5000).trackURI;
            return uri == null ? "" : uri;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A UPnP AV renderer's "Audio decoding to PCM" settings: "Never" gives it the track,
     * "Always" with WAV the local media server's decode of it to WAV.
     */
    @Test
    public void anAVRendererGetsTheTrackDecodedToPcmAsItsSettingsSay() throws Exception {
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try (MediaFiles files = new MediaFiles()) {
            assertTrue(await(() -> service.getActiveRenderer() != null && service.getLocalMediaServer() != null));
            app.upnp.avrenderer.UPnPAVRenderer renderer = SubtitleMenuTest.avRenderer(service, "pcm-av");
            // Made active explicitly, so the intents below go to this renderer rather than to the
            // local one.
            service.setActiveDevice(renderer.getDevice());
            // put returns the URL at which MediaFiles serves these bytes; the same URL is later
            // expected on the renderer unchanged.
            String url = files.put("/tone.wav", MediaFiles.wav(8000, 2, 16000));
            // "0" is taken as the "Never" setting from the description above, so the original URL
            // must reach the renderer as it is.
            BasePreferenceActivity.getPrefs().edit().putString("renderer_audio_transcoding_" + renderer.getUDN(), "0").commit();
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/wav").putExtra("song", "Tone"));
            assertTrue(await(() -> trackUri(renderer).equals(url)));

            // "2" for both keys is taken as "Always" and WAV. The check accepts any URL under the
            // decode servlet's path that ends in .wav.
            BasePreferenceActivity.getPrefs().edit().putString("renderer_audio_transcoding_" + renderer.getUDN(), "2")
                    .putString("renderer_ffmpeg_transcode_format_" + renderer.getUDN(), "2").commit();
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/wav").putExtra("song", "Tone"));
            String decode = service.getLocalMediaServer().getUrl(com.evvera.upnp.servlets.FfmpegPCMDecodeServlet.CONTEXT_PATH);
            assertTrue(await(() -> trackUri(renderer).startsWith(decode + "/") && trackUri(renderer).endsWith(".wav")));
        } finally {
            controller.destroy();
        }
    }

    /** Waits (the main thread's work done meanwhile) until condition holds, or 2 minutes (the machine may be busy). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is computed once. Each round runs pending main-looper work, then sleeps 25
        // ms so background threads can progress.
        for (long end = System.currentTimeMillis() + 120000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The condition is evaluated once more, so one met just at the deadline still counts.
        return condition.getAsBoolean();
    }

    /** The engine with its local renderer, also published as an OpenHome device; no media server. */
    static ServiceController<AndroidUpnpService> startWithOpenHomeRenderer() {
        // Committed before the service is created so that it starts with the OpenHome renderer on
        // and the media server off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).putBoolean("local_renderer_openhome", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class, intent).create();
        // Registers onBind's binder for this intent with the shadow application, so a later
        // bindService for it, such as MainTabActivity's in the transfer test, connects to this
        // same service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), controller.get().onBind(intent));
        return controller;
    }

    /** The service's own OpenHome renderer (services other tests leave running are found on the network too). */
    static LinnDS openHomeRenderer(AndroidUpnpService service) {
        // The first match wins, and null means the renderer is not there yet, which callers poll
        // on through await.
        for (AbstractRenderer renderer : service.getRenderers().values())
            if (renderer instanceof LinnDS && renderer.getDevice() instanceof LocalDevice)
                return (LinnDS) renderer;
        return null;
    }

    /** What plays on the AV renderer moves to the OpenHome renderer, which is then paused and its volume set, also by a volume key. */
    @Test
    public void playbackIsTransferredToTheOpenHomeRendererAndControlledThere() throws Exception {
        ServiceController<AndroidUpnpService> engine = startWithOpenHomeRenderer();
        AndroidUpnpService service = engine.get();
        try (MediaFiles files = new MediaFiles()) {
            assertTrue(await(() -> service.getActiveRenderer() != null && openHomeRenderer(service) != null));
            String url = files.put("/a.wav", MediaFiles.wav(8000, 2, 16000));
            // Registers a 600000 ms duration with no preparation delay for this URL in
            // ShadowMediaPlayer, so the local renderer's player can prepare it and stay Playing
            // well past the test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/wav").putExtra("song", "Tone"));
            assertTrue(await(() -> service.getPlaylist().getState() == Player.TransportState2.Playing));

            ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class).setup();
            LinnDS openHome = openHomeRenderer(service);
            // The transfer goes through the now-playing fragment and switches the active renderer
            // at once, as the next line checks; the move of the queue finishes later while the
            // progress dialog shows.
            screen.get().getNowPlayingFragment().transferPlaybackTo(screen.get(), openHome.getDevice());
            assertSame(openHome, service.getActiveRenderer());
            // the transfer's progress shows until it is done
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof android.app.ProgressDialog);
            assertTrue(await(() -> !progress.isShowing()));
            assertEquals("Tone", openHome.getPlaylist().getSelectedItem().getTitle());
            assertEquals(Player.TransportState2.Playing, openHome.getPlaylist().getState());
            // playPause on a Playing queue pauses it.
            service.playPause(openHome.getPlaylistPlaybackControls());
            assertTrue(await(() -> openHome.getPlaylist().getState() == Player.TransportState2.Paused));
            service.setVolume(10);
            assertTrue(await(() -> openHome.getVolume() == 10));
            // a hardware volume key on the main screen goes to it (it is not this device's own renderer)
            assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            assertTrue(screen.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
            assertTrue(await(() -> openHome.getVolume() == 11));
            // The screen is torn down inside the try, so it is gone before engine.destroy runs in
            // finally.
            screen.pause().stop().destroy();
        } finally {
            engine.destroy();
        }
    }

    /** The renderer last chosen is active again after a restart, though found after the local renderer. */
    @Test
    public void theLastRendererIsRestoredOnStartup() throws Exception {
        ServiceController<AndroidUpnpService> engine = startWithOpenHomeRenderer();
        assertTrue(await(() -> openHomeRenderer(engine.get()) != null));
        // The UDN is captured before destroy, since the renderer objects go with the service.
        engine.get().selectRenderer(openHomeRenderer(engine.get()), true);
        String udn = engine.get().getActiveRenderer().getUDN();
        engine.destroy();
        // The second service reads the same shared preferences, so it again starts the OpenHome
        // renderer and can find the saved choice.
        ServiceController<AndroidUpnpService> restarted = startWithOpenHomeRenderer();
        try {
            // The local renderer may become active first, so the check waits until the active one
            // carries the saved UDN.
            assertTrue(await(() -> restarted.get().getActiveRenderer() != null && udn.equals(restarted.get().getActiveRenderer().getUDN())));
        } finally {
            restarted.destroy();
        }
    }

    /** A track played fresh on the OpenHome renderer through the service reaches Playing there. */
    @Test
    public void aTrackPlayedOnTheOpenHomeRendererPlays() throws Exception {
        ServiceController<AndroidUpnpService> engine = startWithOpenHomeRenderer();
        AndroidUpnpService service = engine.get();
        try (MediaFiles files = new MediaFiles()) {
            assertTrue(await(() -> openHomeRenderer(service) != null));
            LinnDS openHome = openHomeRenderer(service);
            // Selected before playing, so playIntent sends the track to the OpenHome renderer's
            // own queue, which is the queue checked below.
            service.selectRenderer(openHome, false);
            String url = files.put("/b.wav", MediaFiles.wav(8000, 2, 16000));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/wav").putExtra("song", "Tone"));
            assertTrue(await(() -> openHome.getPlaylist().getState() == Player.TransportState2.Playing));
            assertEquals("Tone", openHome.getPlaylist().getSelectedItem().getTitle());
        } finally {
            engine.destroy();
        }
    }

    /** The sleep timer's "play until the end of the track" on the OpenHome renderer (which plays its own queue) stops playback when the track ends. */
    @Test
    public void theSleepTimerStopsTheOpenHomeRendererAtTheEndOfTheTrack() throws Exception {
        ServiceController<AndroidUpnpService> engine = startWithOpenHomeRenderer();
        AndroidUpnpService service = engine.get();
        try (MediaFiles files = new MediaFiles()) {
            assertTrue(await(() -> openHomeRenderer(service) != null));
            LinnDS openHome = openHomeRenderer(service);
            service.selectRenderer(openHome, false);
            for (int i = 1; i <= 2; i++) {
                // n copies i because the lambda passed to await needs an effectively final
                // variable.
                int n = i;
                String url = files.put("/" + n + ".wav", MediaFiles.wav(8000, 2, 16000));
                // Track 1 lasts 70000 ms and track 2 600000 ms. The timer's minute ends inside
                // track 1, which then has 10000 ms left, while track 2 would keep playing for ten
                // minutes if the timer did not stop it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(n == 1 ? 70000 : 600000, 0));
                // ACTION_SEND with enqueue_mode 1 appends. Awaiting each count before the next
                // intent keeps the order Track 1, Track 2.
                service.playIntent(null, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(url))
                        .setType("audio/wav").putExtra("song", "Track " + n).putExtra("enqueue_mode", 1));
                assertTrue(await(() -> openHome.getPlaylist().count() == n));
            }
            // Playback starts from item 0, the 70-second track.
            service.playFromPlaylist(openHome.getPlaylistPlaybackControls(), openHome.getPlaylist().getItemAt(0), true, false);
            assertTrue(await(() -> openHome.getPlaylist().getState() == Player.TransportState2.Playing));
            service.startSleepTimer(1, true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // After the minute nothing has stopped yet: the timer, started with true, is still
            // waiting for the track to end.
            assertTrue(service.getSleepTimer().waitingForEndOfTrack);
            assertTrue(await(() -> {
                // Each poll advances the main looper's clock a further second, so the remaining 10
                // seconds of track 1 can pass while await waits.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return service.getSleepTimer() == null && openHome.getPlaylist().getState() == Player.TransportState2.Stopped;
            }));
        } finally {
            engine.destroy();
        }
    }

    /** "Resume playback" (audio and video, the default) plays a stopped track again from where it stopped. */
    @Test
    public void aStoppedTrackResumesWhereItStopped() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        // the main screen shows the track's time, which the renderer then follows
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN)); MediaFiles files = new MediaFiles()) {
            AndroidUpnpService service = screen.service;
            String url = files.put("/r.wav", MediaFiles.wav(8000, 2, 16000));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/wav").putExtra("song", "Long"));
            assertTrue(await(() -> service.getPlaylist().getState() == Player.TransportState2.Playing));
            // Seeks to 120 seconds in the 600-second track; the elapsed time is awaited so the
            // stop happens only after the seek took effect.
            service.seek(120);
            assertTrue(await(() -> service.getActiveRenderer().getTrackElapsed() >= 120));
            service.stopPlayback();
            assertTrue(await(() -> service.getPlaylist().getState() == Player.TransportState2.Stopped));

            // playPause on a Stopped queue starts it again; elapsed at least 120 tells a resume
            // apart from a restart at 0.
            service.playPause(service.getActiveRenderer().getPlaylistPlaybackControls());
            assertTrue(await(() -> service.getPlaylist().getState() == Player.TransportState2.Playing
                    && service.getActiveRenderer().getTrackElapsed() >= 120));
        }
    }

    /**
     * Builds a minimal queue item: its id is the URL, and it has a single http-get audio/mpeg
     * resource at that URL, held in a mutable ArrayList rather than the immutable List.of result.
     */
    static DIDLItem item(String title, String url) {
        DIDLItem item = DIDLItem.createEmptyItem();
        item.setTitle(title);
        item.setId(url);
        item.setResources(new ArrayList<>(List.of(new Resource(url, "http-get:*:audio/mpeg:*", -1, null, null, null, null, null, -1, -1))));
        return item;
    }

    /** Items are downloaded to the download folder; one whose transfer breaks off midway is deleted and counted as failed; one in a folder named ".." stays inside. */
    @Test
    public void aDownloadBrokenOffMidwayLeavesNoFileAndIsCountedAsFailed() throws Exception {
        // The download folder is a "music" subfolder of a fresh temp directory, so the final check
        // can see whether anything was written beside it.
        File dir = new File(Files.createTempDirectory("downloads").toFile(), "music");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).putString("download_dir", dir.getPath()).commit();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Every response promises 100000 bytes; broken.mp3 gets only 50000 before the exchange
            // closes, a short body that the download must treat as a failure.
            exchange.sendResponseHeaders(200, 100000);
            // the second file's server goes away after half of it
            exchange.getResponseBody().write(new byte[exchange.getRequestURI().getPath().equals("/whole.mp3") ? 100000 : 50000]);
            exchange.close();
        });
        http.start();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            // true is expected here; progress and results then come only through notification 42.
            assertTrue(controller.get().downloadItems(controller.get(), List.of(item("Whole", base + "/whole.mp3"), item("Broken", base + "/broken.mp3")), false, false));
            NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Notification n = shadowOf(notifications).getNotification(42);
                return n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith("Downloads complete");
            }));
            // "1/2, Failed: 1": whole.mp3 arrived complete and broken.mp3 failed.
            assertEquals("Downloads: 1/2, Failed: 1", String.valueOf(shadowOf(notifications).getNotification(42).extras.getCharSequence(Notification.EXTRA_TEXT)));
            // The file name comes from the item's title plus .mp3, not from the URL path.
            assertEquals(100000, new File(dir, "Whole.mp3").length());
            // The partial 50000-byte file must have been deleted, not left behind.
            assertFalse(new File(dir, "Broken.mp3").exists());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("download_preserve_folder_structure", true).commit();
            DIDLItem song = item("Song", base + "/whole.mp3");
            // With folder structure preserved, a parent titled ".." would name a folder one level
            // above dir; the expected file is under dir/untitled instead.
            song.setParent(new DIDLContainer("up"));
            song.getParent().setTitle("..");
            assertTrue(controller.get().downloadItems(controller.get(), List.of(song), false, true));
            assertTrue(await(() -> new File(dir, "untitled/Song.mp3").length() == 100000));
            // The temp directory still holds only "music", so nothing was written outside the
            // download folder.
            assertEquals(List.of(dir.getName()), List.of(dir.getParentFile().list()));
        } finally {
            controller.destroy();
            http.stop(0);
        }
    }

    /** On the AV renderer the queue plays on at a track's end (the same track with repeat one); next and previous go one track, volume (no step from an unknown one) and mute. */
    @Test
    public void theQueuePlaysOnAtTheEndOfATrackAndIsSteppedThrough() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            assertTrue(await(() -> service.getActiveRenderer() != null));
            for (String name : new String[]{"a", "b", "c"}) {
                // Each fake track lasts 2000 ms, so each 3-second idle below covers the end of a
                // whole track.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/" + name + ".mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
                service.playIntent(null, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("http://127.0.0.1:9/" + name + ".mp3"))
                        .setType("audio/mpeg").putExtra("song", name).putExtra("enqueue_mode", 1));
            }
            Player player = service.getActiveRenderer().getPlaylistPlaybackControls();
            service.playFromPlaylist(player, service.getPlaylist().getItemAt(0), true, false);
            assertTrue(await(() -> service.getPlaylist().getState() == Player.TransportState2.Playing));
            // one Next, one track on (the stop made for the switch is not the end of a)
            service.next(player, true);
            assertTrue(await(() -> "b".equals(service.getPlaylist().getSelectedItem().getTitle()) && service.getPlaylist().getState() == Player.TransportState2.Playing));
            // settle lets queued track changes finish before the selection is checked again,
            // catching a second, late advance.
            settle(service);
            assertEquals("b", service.getPlaylist().getSelectedItem().getTitle());
            // b's end: c plays
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(await(() -> "c".equals(service.getPlaylist().getSelectedItem().getTitle()) && service.getPlaylist().getState() == Player.TransportState2.Playing));
            service.previous(player);
            assertTrue(await(() -> "b".equals(service.getPlaylist().getSelectedItem().getTitle()) && service.getPlaylist().getState() == Player.TransportState2.Playing));
            settle(service);
            assertEquals("b", service.getPlaylist().getSelectedItem().getTitle());
            // with repeat one, b's end plays b again
            service.toggleRepeat();
            // The first toggle's result is ignored; the second must return 2, the value this test
            // treats as repeat one.
            assertEquals(2, service.toggleRepeat());
            List<Player.TransportState2> states = new CopyOnWriteArrayList<>();
            // The listener records every state, so b's stop and restart are seen even when both
            // happen between two polls.
            service.getPlaylist().addListener(new PlayQueue.PlayQueueListener() {
                @Override
                public void onStateChanged(Player.TransportState2 state) {
                    states.add(state);
                }
            });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A Stopped followed by a latest state of Playing, with b still selected, means b was
            // played again.
            assertTrue(await(() -> states.contains(Player.TransportState2.Stopped) && states.get(states.size() - 1) == Player.TransportState2.Playing));
            assertEquals("b", service.getPlaylist().getSelectedItem().getTitle());
            service.next(player, true);
            assertTrue(await(() -> "c".equals(service.getPlaylist().getSelectedItem().getTitle()) && service.getPlaylist().getState() == Player.TransportState2.Playing));

            service.setVolume(5);
            assertTrue(await(() -> service.getActiveRenderer().getVolume() == 5));
            // a volume step from a volume not known (-1: a Cast device's until it tells it) sets none
            service.getActiveRenderer().onVolumeChange(-1);
            service.volumeDown();
            service.setMute(true);
            assertTrue(await(() -> Boolean.TRUE.equals(service.getActiveRenderer().getMute())));
            // The volume is still -1 after volumeDown, so no step was taken from the unknown
            // value, while mute still took effect.
            assertEquals(-1, service.getActiveRenderer().getVolume());
        } finally {
            controller.destroy();
        }
    }

    /** The local media server answers on this host's network addresses, which its addresses name, also after a network change. */
    @Test
    public void theLocalMediaServerListensOnTheNetworksAddresses() throws Exception {
        // Binding port 0 finds a free port, which is closed again and passed to the engine through
        // this property; finally clears it so later tests start without it.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            System.setProperty("local.mediaserver.port", String.valueOf(s.getLocalPort()));
        }
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            // The first pass uses the addresses found at startup, the second runs after a
            // connectivity broadcast, so the server must still answer after a network change.
            for (boolean networkChanged : new boolean[]{false, true}) {
                if (networkChanged)
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
                shadowOf(Looper.getMainLooper()).idle();
                List<InetAddress> addresses = service.getBindAddresses();
                // IPv6 addresses are dropped; each remaining IPv4 address must take an HTTP
                // connection.
                addresses.removeIf(a -> !(a instanceof java.net.Inet4Address));
                assertFalse(addresses.isEmpty());
                for (InetAddress address : addresses) {
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                            service.getLocalMediaServer().buildUrl(address.getHostAddress(), "/")).openConnection();
                    // Any response code above 0, even an error status, shows the server answered
                    // at that address.
                    assertTrue(c.getResponseCode() > 0);
                    c.disconnect();
                }
            }
        } finally {
            controller.destroy();
            System.clearProperty("local.mediaserver.port");
        }
    }

    /** Waits until the track changes the engine was given to make are made. */
    static void settle(AndroidUpnpService service) throws Exception {
        for (int i = 0; i < 2; i++)
            assertTrue(await(service.playbackExecutor.submit(() -> { })::isDone));
    }

    /** The queue is saved as a playlist, added to with an item of the app's own server, and loaded back (addresses rewritten by the service's registry). */
    @Test
    public void theQueueIsSavedAsAPlaylistAddedToAndLoadedBack() {
        // External storage is set to mounted in the shadow environment before the playlist is
        // saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            for (String name : new String[]{"a", "b"})
                service.playIntent(null, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("http://127.0.0.1:9/" + name + ".mp3"))
                        .setType("audio/mpeg").putExtra("song", name).putExtra("enqueue_mode", 1));
            assertTrue(PlaylistUtils.savePlaylist("Mix", service.getPlaylist().getItems()));
            DIDLItem own = item("c", "http://127.0.0.1:9/c.mp3");
            // The owner UDN is that of the service's own media server, which is the case the
            // registry passed to the loader handles.
            own.setOwnerUdn(service.getLocalMediaServer().getLocalDevice().getIdentity().getUdn().toString());
            assertTrue(PlaylistUtils.addToPlaylist(service.getControlPoint().getRegistry(), "Mix", List.of(own)));
            assertEquals(List.of("Mix"), PlaylistUtils.getDefaultPlaylistNames());
            List<DIDLItem> loaded = PlaylistUtils.loadPlaylist(service.getControlPoint().getRegistry(), "Mix");
            // Three items: a and b from the saved queue, then c added last with its address as
            // given.
            assertEquals(3, loaded.size());
            assertEquals("c", loaded.get(2).getTitle());
            assertEquals("http://127.0.0.1:9/c.mp3", loaded.get(2).getFirstURI());
        } finally {
            controller.destroy();
        }
    }
}
