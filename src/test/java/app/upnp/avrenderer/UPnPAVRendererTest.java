/*
 * Publishes a MediaRenderer with in-memory AVTransport and RenderingControl services on a
 * LoopbackUpnp. The test then drives it through the app's UPnPAVRenderer: playItem hands over the
 * URI and starts playback, and pause must show up in the playlist state. It also sets a volume of
 * 40 and tries 150, which comes back as an ActionException and leaves the volume at 40. The
 * services keep their state in static fields that the test reads directly. offMain runs each app
 * call on a worker thread while idling Robolectric's main looper, where the renderer's state is
 * delivered.
 */
package app.upnp.avrenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.upnp.LoopbackUpnp;

import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's control of a UPnP AV renderer reached over loopback HTTP: play, pause, volume, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UPnPAVRendererTest {

    /** A renderer's transport: keeps the URI it is given and the state it is put in. */
    public static class Transport extends AbstractAVTransportService {
        /**
         * Static because DefaultServiceManager creates the service instance itself, so the test
         * holds no reference to it. Volatile because HTTP server threads write the fields while
         * the test thread reads them.
         */
        static volatile String uri;
        static volatile TransportState state = TransportState.NO_MEDIA_PRESENT;

        /**
         * Loading a URI puts the transport in STOPPED, and play below moves it to PLAYING; this is
         * the sequence the app's playItem is checked against.
         */
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String metadata) { uri = currentURI; state = TransportState.STOPPED; }
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String metadata) {}
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) { return new MediaInfo(uri, ""); }
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) { return new TransportInfo(state); }
        /**
         * A fixed position for whatever URI was set: track 1 with a duration of 00:03:00, 10
         * seconds in.
         */
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) { return new PositionInfo(1, "00:03:00", "", uri, "00:00:10", "00:00:10", 10, 10); }
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) { return new DeviceCapabilities(new org.jupnp.support.model.StorageMedium[0]); }
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) { return new TransportSettings(); }
        public void stop(UnsignedIntegerFourBytes id) { state = TransportState.STOPPED; }
        public void play(UnsignedIntegerFourBytes id, String speed) { state = TransportState.PLAYING; }
        public void pause(UnsignedIntegerFourBytes id) { state = TransportState.PAUSED_PLAYBACK; }
        public void record(UnsignedIntegerFourBytes id) {}
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {}
        public void next(UnsignedIntegerFourBytes id) {}
        public void previous(UnsignedIntegerFourBytes id) {}
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) {}
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) {}
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) { return new TransportAction[0]; }
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() { return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()}; }
    }

    /** A renderer's volume; it refuses volumes above 100. */
    public static class Rendering extends AbstractAudioRenderingControl {
        /**
         * Static for the same reason as Transport's fields; the test checks it straight after each
         * setVolume.
         */
        static volatile long volume = 20;

        public boolean getMute(UnsignedIntegerFourBytes id, String channel) { return false; }
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) {}
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) { return new UnsignedIntegerTwoBytes(volume); }
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desired) throws RenderingControlException {
            // The argument is an unsigned 16-bit value, so 150 arrives intact and is refused here.
            // The exception goes back to the control point as a UPnP error.
            if (desired.getValue() > 100)
                throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "volume above 100");
            volume = desired.getValue();
        }
        protected Channel[] getCurrentChannels() { return new Channel[]{Channel.Master}; }
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() { return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()}; }
    }

    /**
     * JUnit creates a new test instance for each method, so each test gets its own pair of UPnP
     * services, closed again in shutDown.
     */
    private final LoopbackUpnp upnp = new LoopbackUpnp();

    @After
    public void shutDown() {
        upnp.close();
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs action on another thread while the main looper runs, and rethrows its failure. */
    static void offMain(Action action) throws Exception {
        // The FutureTask keeps anything the action throws, so task.get can report it on the test
        // thread.
        FutureTask<Void> task = new FutureTask<>(() -> {
            action.run();
            return null;
        });
        new Thread(task).start();
        // Robolectric's main looper runs posted tasks only when idled. The loop keeps running them
        // every 20 ms until the worker thread finishes.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        try {
            task.get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so callers see the action's own exception and can
            // catch ActionException directly.
            throw (Exception) e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> LocalService<T> bind(Class<T> type) {
        // Builds the service description from the class's jupnp annotations. The manager then
        // creates an instance of the type to answer calls.
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager<>(service, type));
        return service;
    }

    @Test
    public void playsPausesAndSetsVolumeAndReportsRefusedActions() throws Exception {
        // publish returns the device as the control point read it over HTTP, and the renderer is
        // built on that remote copy.
        UPnPAVRenderer renderer = new UPnPAVRenderer(upnp.controlPointHost.getControlPoint(),
                upnp.publish(new LocalDevice(new DeviceIdentity(UDN.valueOf("loopback-av-renderer")),
                        new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Loopback AV renderer"),
                        new LocalService[]{bind(Transport.class), bind(Rendering.class)})), null);
        // With eventing off, the renderer does not get event notifications of transport state.
        // This is why the pause check below waits and idles instead of asserting at once.
        renderer.setAVTransportEventing(false);
        renderer.setActive(true);

        DIDLItem item = DIDLItem.createEmptyItem();
        item.setTitle("track");
        item.setUpnpClassId(DIDLItem.ITEM_MUSIC);
        ArrayList<Resource> resources = new ArrayList<>();
        // The resource's address is only stored by the fake transport, never fetched; the assert
        // below compares it with Transport.uri.
        resources.add(new Resource("http://127.0.0.1:9/track.mp3", "http-get:*:audio/mpeg:*", 180, null, null, null, null, null, -1, -1));
        item.setResources(resources);

        // the app acts off the main thread, which delivers the renderer's state
        offMain(() -> renderer.playItem(item, "http://127.0.0.1:9/track.mp3", true));
        assertEquals("http://127.0.0.1:9/track.mp3", Transport.uri);
        assertEquals(Player.TransportState2.Playing, renderer.getPlaylist().getState());

        offMain(renderer::pause);
        // Unlike play, the Paused state is not checked at once. The loop idles the main looper
        // every 50 ms for up to 6 seconds until the playlist reports Paused, then asserts either
        // way.
        long end = System.currentTimeMillis() + 6000;
        while (renderer.getPlaylist().getState() != Player.TransportState2.Paused && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Player.TransportState2.Paused, renderer.getPlaylist().getState());

        offMain(() -> renderer.setVolume(40));
        assertEquals(40, Rendering.volume);
        try {
            // Rendering.setVolume refuses 150, and the device's error reaches the app as an
            // ActionException. The catch checks that the stored volume is still 40.
            offMain(() -> renderer.setVolume(150));
            fail("a volume outside the renderer's range is refused");
        } catch (ActionException expected) {
            assertEquals(40, Rendering.volume);
        }
        renderer.setInactive();
    }
}
