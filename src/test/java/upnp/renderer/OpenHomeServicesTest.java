package upnp.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.upnp.LoopbackUpnp;
import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;

import com.evvera.upnp.linn.Player;
import com.evvera.upnp.openhome.service.CredentialsService;
import com.evvera.upnp.openhome.service.OpenHomeServiceId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDN;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The OpenHome device the app publishes for a renderer, driven by the app's own actions over loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenHomeServicesTest {

    /** The renderer behind the device: records what the services ask of it. */
    static class RecordingRenderer implements RendererControl {
        final List<String> calls = new ArrayList<>();
        PlaybackProgressListener progress;
        long volume = 20;

        public void addLengthListener(PlayingLengthListener l) {}
        public void addMetadataListener(MetadataListener l) {}
        public void addProgressListener(PlaybackProgressListener l) { progress = l; }
        public void addStateListener(TransportStateListener l) {}
        public void addVolumeListener(VolumeListener l) {}
        public long getMaxVolume() { return 100; }
        public String getTrackUri() { return null; }
        public String getTransportState() { return "http-get:*:audio/flac:*"; }
        public long getVolume() { return volume; }
        public boolean isMute() { return false; }
        public void pause() { calls.add("pause"); }
        public void seek(long s) { calls.add("seek " + s); }
        public void setTrack(String uri, String metadata) { calls.add("track " + uri); }
        public void setCredentialsService(CredentialsService c) {}
        public void setNextTrack(String uri, String metadata) { calls.add("next " + uri); }
        public void setMute(boolean mute) { calls.add("mute " + mute); }
        public void play(boolean withAction) { calls.add("play"); }
        public void setPowerState(boolean standby) {}
        public void setVolume(long v) { volume = v; calls.add("volume " + v); }
        public void shutdown() {}
        public void stop() { calls.add("stop"); }
    }

    LoopbackUpnp upnp;
    RecordingRenderer renderer = new RecordingRenderer();
    RemoteDevice device;

    @Before
    public void publish() throws Exception {
        upnp = new LoopbackUpnp();
        OpenHomeServices services = new OpenHomeServices(UDN.valueOf("openhome-loopback"),
                new DeviceDetails("Phone (OpenHome)", new ManufacturerDetails("Acme"), new ModelDetails("Renderer (OpenHome)")),
                new Icon[0], "Kitchen", "Phone", renderer, null, null);
        device = upnp.publish(services.getUpnpService());
    }

    @After
    public void shutDown() {
        upnp.close();
    }

    Service service(String name) {
        return device.findService(new ServiceType(OpenHomeServiceId.DEFAULT_NAMESPACE, name, 1));
    }

    Object call(String service, String action, String... args) throws Exception {
        SingleOutputAction<Object> a = new SingleOutputAction<>(upnp.controlPointHost.getControlPoint(), service(service), action);
        for (int i = 0; i < args.length; i += 2)
            a.addArgument(args[i], args[i + 1]);
        return a.getReturnValue();
    }

    static String out(UpnpAction action, String name) {
        return action.getActionInvocation().getOutput(name).getValue().toString();
    }

    @Test
    public void playlistInsertReadAndPlayReachTheRenderer() throws Exception {
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"1\"/></DIDL-Lite>";
        String id = call("Playlist", "Insert", "AfterId", "0", "Uri", "http://127.0.0.1/a.flac", "Metadata", meta).toString();
        String second = call("Playlist", "Insert", "AfterId", id, "Uri", "http://127.0.0.1/b.flac", "Metadata", meta).toString();

        UpnpAction read = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Playlist"), "Read");
        read.addArgument("Id", id);
        read.awaitResult();
        assertEquals("http://127.0.0.1/a.flac", out(read, "Uri"));

        UpnpAction seek = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Playlist"), "SeekId");
        seek.addArgument("Value", id);
        seek.awaitResult();
        assertTrue(renderer.calls.toString(), renderer.calls.containsAll(List.of("track http://127.0.0.1/a.flac", "play", "next http://127.0.0.1/b.flac")));
        assertTrue(Long.parseLong(second) > Long.parseLong(id));
    }

    @Test
    public void volumeProductAndTimeAnswerAndVolumeIsEvented() throws Exception {
        CountDownLatch evented = new CountDownLatch(1);
        upnp.controlPointHost.getControlPoint().execute(new SubscriptionCallback(service("Volume")) {
            protected void failed(GENASubscription s, UpnpResponse r, Exception e, String msg) {}
            protected void established(GENASubscription s) {}
            protected void ended(GENASubscription s, CancelReason reason, UpnpResponse r) {}
            protected void eventsMissed(GENASubscription s, int n) {}
            protected void eventReceived(GENASubscription s) {
                if ("35".equals(String.valueOf(s.getCurrentValues().get("Volume"))))
                    evented.countDown();
            }
        });
        Thread.sleep(500);

        UpnpAction setVolume = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Volume"), "SetVolume");
        setVolume.addArgument("Value", "35");
        setVolume.awaitResult();
        assertEquals(35, renderer.volume);
        assertEquals("35", call("Volume", "Volume").toString());
        assertTrue(evented.await(10, TimeUnit.SECONDS));

        UpnpAction product = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Product"), "Product");
        product.awaitResult();
        assertEquals("Kitchen", out(product, "Room"));
        assertEquals("Phone", out(product, "Name"));

        renderer.progress.OnPlayingLengthChanged(200);
        renderer.progress.OnPlayingPositionChanged(12);
        UpnpAction time = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Time"), "Time");
        time.awaitResult();
        assertEquals("12", out(time, "Seconds"));
        assertEquals("200", out(time, "Duration"));
    }
}
