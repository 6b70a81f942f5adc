/*
 * Starts AndroidUpnpService in Robolectric with its own media server turned off in the settings,
 * so its local renderer is the device under test. LoopbackUpnp publishes the renderer, and in one
 * test its OpenHome device, to a control point in the same process. call, transportState and
 * awaitState drive and observe the AVTransport service through that control point. The state waits
 * poll while idling the main looper, because the renderer's player callbacks arrive there. Each
 * test sets avTransport and service first; shutDown destroys the service and closes the loopback
 * stack and the file server.
 */
package com.evvera.android.bubbleupnp.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.upnp.LoopbackUpnp;
import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.ImagePagerActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/** The local renderer as the app's service starts it, played by a control point over loopback. */
@RunWith(RobolectricTestRunner.class)
public class LocalRendererTest {

    /**
     * Created fresh for each test instance and closed in shutDown.
     */
    final LoopbackUpnp upnp = new LoopbackUpnp();
    final MediaFiles files = new MediaFiles();
    /**
     * Filled from the subscription's event thread while the test thread reads it, hence a
     * copy-on-write list.
     */
    final List<String> states = new CopyOnWriteArrayList<>();
    Service avTransport;
    AndroidUpnpService service;

    /**
     * Declares the checked exceptions the field initializers may throw.
     */
    public LocalRendererTest() throws Exception {
    }

    @After
    public void shutDown() {
        // Stays null when a test fails before starting the service.
        if (service != null)
            service.onDestroy();
        upnp.close();
        files.close();
    }

    /**
     * Every action goes to instance 0. args are name and value pairs, so an odd count makes args[i
     * + 1] go out of bounds.
     */
    void call(String action, String... args) throws Exception {
        UpnpAction a = new UpnpAction(upnp.controlPointHost.getControlPoint(), avTransport, action);
        a.addArgument("InstanceID", "0");
        for (int i = 0; i < args.length; i += 2)
            a.addArgument(args[i], args[i + 1]);
        a.awaitResult();
    }

    /**
     * Asks the renderer directly, independently of any evented state.
     */
    String transportState() throws Exception {
        UpnpAction a = new UpnpAction(upnp.controlPointHost.getControlPoint(), avTransport, "GetTransportInfo");
        a.addArgument("InstanceID", "0");
        a.awaitResult();
        return a.getActionInvocation().getOutput("CurrentTransportState").getValue().toString();
    }

    /** Until the renderer is in the state and its LastChange event has said so. */
    void awaitState(String state) throws Exception {
        // Both the polled state and the last evented state must match, up to 200 rounds of 25 ms
        // plus the time each GetTransportInfo call takes.
        for (int i = 0; i < 200 && !(state.equals(transportState()) && !states.isEmpty() && state.equals(states.get(states.size() - 1))); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(state, transportState());
        // The message lists every evented state seen so far, which shows the order the renderer
        // went through.
        assertEquals(states.toString(), state, states.get(states.size() - 1));
    }

    /**
     * One DIDL-Lite music item whose res has the protocolInfo http-get:*:mime:*. Tests for images
     * and video replace its upnp:class.
     */
    static String meta(String url, String mime) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>tone</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + url + "</res></item></DIDL-Lite>";
    }

    void play(String url, String mime) throws Exception {
        // Android's own player, where the renderer hands the stream to it, is the host's shadow: it is
        // told the stream's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        call("SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", meta(url, mime));
        call("Play", "Speed", "1");
        awaitState("PLAYING");
        // Seeking must leave the renderer playing, and awaitState requires an evented PLAYING
        // after it.
        call("Seek", "Unit", "REL_TIME", "Target", "00:00:01");
        awaitState("PLAYING");
        call("Pause");
        awaitState("PAUSED_PLAYBACK");
        call("Play", "Speed", "1");
        awaitState("PLAYING");
        call("Stop");
        awaitState("STOPPED");
    }

    @Test
    public void wavAndFlacArePlayedSeekedPausedAndStoppedAndAlacPlaysToItsEndWithLastChangeEvents() throws Exception {
        // the renderer alone: the app's own media server stays off
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        // setupService runs the service's onCreate, which creates the local renderer.
        service = Robolectric.setupService(AndroidUpnpService.class);
        // The control point sees the renderer as a remote device, reached over loopback HTTP.
        RemoteDevice device = upnp.publish(service.getLocalRenderer().getDevice());
        avTransport = device.findService(new UDAServiceType("AVTransport"));
        CountDownLatch subscribed = new CountDownLatch(1);
        upnp.controlPointHost.getControlPoint().execute(new SubscriptionCallback(avTransport) {
            protected void failed(GENASubscription s, UpnpResponse r, Exception e, String msg) {}
            protected void established(GENASubscription s) { subscribed.countDown(); }
            protected void ended(GENASubscription s, CancelReason reason, UpnpResponse r) {}
            protected void eventsMissed(GENASubscription s, int n) {}
            protected void eventReceived(GENASubscription s) {
                try {
                    // Parses LastChange; any event it cannot parse, or that has no TransportState
                    // for instance 0, adds nothing.
                    LastChange lastChange = new LastChange(new AVTransportLastChangeParser(), s.getCurrentValues().get("LastChange").toString());
                    AVTransportVariable.TransportState state = lastChange.getEventedValue(0, AVTransportVariable.TransportState.class);
                    if (state != null)
                        states.add(state.getValue().name());
                } catch (Exception ignored) {
                }
            }
        });

        // Waits for the subscription before the first action, so its state changes are not missed.
        assertTrue(subscribed.await(10, TimeUnit.SECONDS));
        play(files.put("/a.wav", MediaFiles.wav(8000, 2, 16000)), "audio/wav");
        // stopped, it gives the audio focus back
        assertNotNull(shadowOf((android.media.AudioManager) service.getSystemService(android.content.Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        play(files.put("/a.flac", MediaFiles.resource("tone.flac")), "audio/flac");

        // ALAC is decoded by the app to the AudioTrack, which the host's shadow takes at once, so the
        // track plays to its end between two LastChange events: all its PCM reaches AudioTrack.write
        java.util.concurrent.atomic.AtomicInteger written = new java.util.concurrent.atomic.AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            String m4a = files.put("/a.m4a", MediaFiles.resource("tone.m4a"));
            call("SetAVTransportURI", "CurrentURI", m4a, "CurrentURIMetaData", meta(m4a, "audio/mp4"));
            call("Play", "Speed", "1");
            // Waits for one second of stereo 16-bit PCM, 44100 * 4 = 176400 bytes, in up to 200
            // rounds of 25 ms.
            for (int i = 0; i < 200 && written.get() < 44100 * 4; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            awaitState("STOPPED");
            // Exactly that many bytes: nothing is lost or repeated before playback stops at the
            // end.
            assertEquals(44100 * 4, written.get());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void theOpenHomeDeviceOfTheLocalRendererPlaysItsPlaylistOnIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).putBoolean("local_renderer_openhome", true).commit();
        service = Robolectric.setupService(AndroidUpnpService.class);
        LocalDevice openHomeDevice = null;
        // Keeps the last local device that has an OpenHome Playlist service.
        for (LocalDevice d : service.getControlPoint().getRegistry().getLocalDevices())
            if (d.findService(new ServiceType("av-openhome-org", "Playlist", 1)) != null)
                openHomeDevice = d;
        RemoteDevice openHome = upnp.publish(openHomeDevice);
        // AVTransport is published too, only to read the renderer's state while the OpenHome
        // device plays.
        avTransport = upnp.publish(service.getLocalRenderer().getDevice()).findService(new UDAServiceType("AVTransport"));
        String url = files.put("/a.wav", MediaFiles.wav(8000, 2, 16000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));

        Service playlist = openHome.findService(new ServiceType("av-openhome-org", "Playlist", 1));
        // Inserting after id 0 puts the track at the head of the playlist; the action returns the
        // new entry's id.
        SingleOutputAction<Object> insert = new SingleOutputAction<>(upnp.controlPointHost.getControlPoint(), playlist, "Insert");
        insert.addArgument("AfterId", "0");
        insert.addArgument("Uri", url);
        insert.addArgument("Metadata", meta(url, "audio/wav"));
        String id = insert.getReturnValue().toString();
        UpnpAction seek = new UpnpAction(upnp.controlPointHost.getControlPoint(), playlist, "SeekId");
        seek.addArgument("Value", id);
        // SeekId is awaited on its own thread, because the test thread must keep idling the main
        // looper until the renderer plays.
        Thread seeking = new Thread(() -> {
            try {
                seek.awaitResult();
            } catch (Exception ignored) {
            }
        });
        seeking.start();
        // Up to 400 rounds of 25 ms, about 10 s.
        for (int i = 0; i < 400 && !"PLAYING".equals(transportState()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        seeking.join(20000);
        assertEquals("PLAYING", transportState());
    }

    @Test
    public void unpluggingTheHeadsetPauses() throws Exception {
        startRenderer();
        String url = files.put("/a.wav", MediaFiles.wav(8000, 2, 16000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        call("SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", meta(url, "audio/wav"));
        call("Play", "Speed", "1");
        awaitTransportState("PLAYING");
        // The system broadcast sent when audio output is about to switch to the speaker, for
        // example when a headset is unplugged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Polled without an event subscription, because none is opened in this test.
        awaitTransportState("PAUSED_PLAYBACK");
    }

    /** The engine with its local renderer alone (the app's own media server off), as the control point sees it. */
    void startRenderer() throws Exception {
        // commit writes before setupService reads the setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        service = Robolectric.setupService(AndroidUpnpService.class);
        avTransport = upnp.publish(service.getLocalRenderer().getDevice()).findService(new UDAServiceType("AVTransport"));
    }

    /**
     * Like awaitState, but checks only GetTransportInfo, for tests that open no subscription.
     */
    void awaitTransportState(String state) throws Exception {
        for (int i = 0; i < 200 && !state.equals(transportState()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(state, transportState());
    }

    @Test
    public void aRoomChangedInTheSettingsIsTheOpenHomeDevicesRoom() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("local_renderer_openhome", true).commit();
        org.robolectric.android.controller.ServiceController<AndroidUpnpService> engine = com.evvera.tidal.TidalClientTest.startEngine();
        try {
            com.evvera.android.bubbleupnp.LocalRendererPrefsActivity settings = Robolectric.buildActivity(com.evvera.android.bubbleupnp.LocalRendererPrefsActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((android.preference.EditTextPreference) settings.findPreference("local_renderer_openhome_room")).setText("Attic");
            // Asks the running engine's own OpenHome Product service, whose Room output must now
            // be the new value.
            app.upnp.dlna.action.UpnpAction product = new app.upnp.dlna.action.UpnpAction(engine.get().getControlPoint().getControlPoint(),
                    engine.get().getLocalOpenHomeDevice().getUpnpService().findService(new ServiceType("av-openhome-org", "Product", 1)), "Product");
            product.awaitResult();
            assertEquals("Attic", product.getActionInvocation().getOutput("Room").getValue());
        } finally {
            // Destroyed even when an assertion fails.
            engine.destroy();
        }
    }

    @Test
    public void anImageUrlOpensTheSlideshow() throws Exception {
        startRenderer();
        String url = files.put("/a.jpg", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});

        // Changes the item's class to a photo, so the renderer treats the URL as an image.
        call("SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", meta(url, "image/jpeg").replace("audioItem.musicTrack", "imageItem.photo"));
        call("Play", "Speed", "1");
        awaitTransportState("PLAYING");
        // Playing an image starts ImagePagerActivity instead of an audio player.
        Intent slideshow = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), slideshow.getComponent().getClassName());
        // The slideshow is given this URL alone.
        assertEquals(List.of(url), slideshow.getStringArrayListExtra("imageUrls"));
    }

    @Test
    public void aVideoUrlIsHandedToTheChosenVideoPlayer() throws Exception {
        // Picks a specific player instead of Android's default; its package and class name are
        // stored as two settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("local_renderer_use_default_video_player", false)
                .putString("localRendererRemoteVideoAppContext", "com.example.player")
                .putString("localRendererRemoteVideoAppClassName", "com.example.player.Play").commit();
        PackageInfo player = new PackageInfo();
        player.packageName = "com.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = "com.example.player";
        // Makes the chosen player's package known to the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(player);
        String url = files.put("/a.mp4", new byte[8]);
        Intent view = playVideo(url);
        assertEquals(url, String.valueOf(view.getData()));
        assertEquals("com.example.player.Play", view.getComponent().getClassName());
        // flagged as the app's own, which its Now Playing refuses to play back to itself
        assertTrue(view.getBooleanExtra("from_bubbleupnp", false));
    }

    /** With "Use the default video player" (the default), Android picks the player, told the video is the app's. */
    @Test
    public void aVideoUrlIsHandedToTheDefaultVideoPlayer() throws Exception {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        videos.addDataScheme("http");
        videos.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, videos);
        String url = files.put("/a.mp4", new byte[8]);
        Intent view = playVideo(url);
        assertEquals(url, String.valueOf(view.getData()));
        // No component: the intent is implicit, and Android chooses the player.
        assertNull(view.getComponent());
        assertTrue(view.getBooleanExtra("from_bubbleupnp", false));
    }

    /** The video player's intent once a control point has the local renderer play the video at url. */
    Intent playVideo(String url) throws Exception {
        // Allows overlays, which the video path checks before it hands the video on.
        ShadowSettings.setCanDrawOverlays(true);
        startRenderer();
        call("SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", meta(url, "video/mp4").replace("audioItem.musicTrack", "videoItem.movie"));
        // Play is sent from its own thread, because it may not return until the main looper has
        // run the renderer's work.
        Thread playing = new Thread(() -> {
            try {
                call("Play", "Speed", "1");
            } catch (Exception ignored) {
            }
        });
        playing.start();
        Intent view = null;
        org.robolectric.android.controller.ActivityController<RemoteVideoMediaPlayerActivity> videoPlayer = null;
        // Up to 400 rounds of 25 ms. RemoteVideoMediaPlayerActivity is set up when the renderer
        // starts it, which lets it run and send its VIEW intent; the first VIEW intent ends the
        // loop.
        for (int i = 0; i < 400 && view == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null && RemoteVideoMediaPlayerActivity.class.getName().equals(started.getComponent().getClassName()))
                videoPlayer = Robolectric.buildActivity(RemoteVideoMediaPlayerActivity.class, started).setup();
            else if (started != null && Intent.ACTION_VIEW.equals(started.getAction()))
                view = started;
            Thread.sleep(25);
        }
        // Waits up to 10 s for the Play action to return.
        playing.join(10000);
        if (videoPlayer != null) // its instance would turn away the media keys of later tests
            videoPlayer.pause().stop().destroy();
        // Returns null if no VIEW intent was started in time.
        return view;
    }
}
