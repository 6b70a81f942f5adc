/*
 * Publishes a fake UPnP AV renderer through LoopbackUpnp, wraps it in an OpenHomeDevice and
 * publishes that device too. The test then drives the OpenHome Playlist and Volume services from
 * the control point. The fake AV services record each transport and volume call as text in the
 * static calls list, which the test checks. A new loopback is made before each test and closed
 * after it.
 */
package openhome.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.upnp.LoopbackUpnp;
import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;

import com.evvera.upnp.openhome.service.OpenHomeServiceId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The OpenHome device the app builds in front of a UPnP AV renderer: OpenHome actions become AV actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenHomeBridgeTest {

    /**
     * Static because the service managers create the service instances from their classes, leaving
     * the test no handle on them. Copy-on-write because actions run on UPnP threads while the test
     * reads.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /** A UPnP AV renderer that plays whatever URI it is given. */
    public static class Transport extends AbstractAVTransportService {
        /**
         * Empty, with NO_MEDIA_PRESENT, until a URI is set.
         */
        volatile String uri = "";
        volatile TransportState state = TransportState.NO_MEDIA_PRESENT;

        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() { return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)}; }
        /**
         * Setting a URI stops the transport and records "uri " plus the URI; stop, play and pause
         * below change the state to match and record themselves.
         */
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String meta) { this.uri = uri; state = TransportState.STOPPED; calls.add("uri " + uri); }
        /**
         * Next URI, record, seek, track skipping and mode changes are accepted and ignored.
         */
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String meta) {}
        /**
         * Reports the current URI as a single track.
         */
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) { return new MediaInfo(uri, "", new UnsignedIntegerFourBytes(1), "00:00:00", StorageMedium.NETWORK); }
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) { return new TransportInfo(state); }
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) { return new PositionInfo(1, "", uri); }
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) { return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK}); }
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) { return new TransportSettings(); }
        public void stop(UnsignedIntegerFourBytes id) { state = TransportState.STOPPED; calls.add("stop"); }
        public void play(UnsignedIntegerFourBytes id, String speed) { state = TransportState.PLAYING; calls.add("play"); }
        public void pause(UnsignedIntegerFourBytes id) { state = TransportState.PAUSED_PLAYBACK; calls.add("pause"); }
        public void record(UnsignedIntegerFourBytes id) {}
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {}
        public void next(UnsignedIntegerFourBytes id) {}
        public void previous(UnsignedIntegerFourBytes id) {}
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) {}
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) {}
        /**
         * Only Play and Stop are offered as transport actions.
         */
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) { return new TransportAction[]{TransportAction.Play, TransportAction.Stop}; }
    }

    public static class Rendering extends AbstractAudioRenderingControl {
        /**
         * Starts at 10; setVolume records "volume " with the new value.
         */
        volatile int volume = 10;

        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() { return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)}; }
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) { return false; }
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) {}
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) { return new UnsignedIntegerTwoBytes(volume); }
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes v) { volume = v.getValue().intValue(); calls.add("volume " + volume); }
        protected Channel[] getCurrentChannels() { return new Channel[]{Channel.Master}; }
    }

    public static class Connections extends ConnectionManagerService {
        public Connections() {
            // The sink list accepts FLAC over HTTP, the protocolInfo the test's DIDL item carries;
            // the source list is empty.
            super(new ProtocolInfos(), new ProtocolInfos("http-get:*:audio/flac:*"));
        }
    }

    LoopbackUpnp upnp;
    /**
     * The bridge as the control point sees it; every action in the test goes through it.
     */
    RemoteDevice openHome;

    /**
     * Reads the class's UPnP annotations and gives the service a manager that builds its instance
     * from the class.
     */
    static <T> LocalService<T> service(Class<T> type) {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager<>(service, type));
        return service;
    }

    @Before
    public void publish() throws Exception {
        // calls is static, so it is emptied before each test.
        calls.clear();
        upnp = new LoopbackUpnp();
        // Publishing returns the device as a control point sees it, the form OpenHomeDevice.create
        // is given.
        RemoteDevice av = upnp.publish(new LocalDevice(new DeviceIdentity(UDN.valueOf("av-loopback")), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("Speaker", new ManufacturerDetails("Acme"), new ModelDetails("Speaker")),
                new LocalService[]{service(Transport.class), service(Rendering.class), service(Connections.class)}));
        // The bridge reaches the AV device through the loopback's control point.
        OpenHomeDevice device = OpenHomeDevice.create(upnp.controlPointHost.getControlPoint(), av, null, "Kitchen", "Phone",
                "http://127.0.0.1/", null, null, null, null);
        // Publishing the bridge's own device gives the remote handle the test's actions go to.
        openHome = upnp.publish(device.getUpnpService());
    }

    @After
    public void shutDown() {
        upnp.close();
    }

    /**
     * Looks up an OpenHome service by name in the OpenHome namespace, version 1.
     */
    Service service(String name) {
        return openHome.findService(new ServiceType(OpenHomeServiceId.DEFAULT_NAMESPACE, name, 1));
    }

    @Test
    public void playlistPlayAndVolumeReachTheAvRenderer() throws Exception {
        // A single music track whose res carries the inserted URI and the FLAC protocolInfo the
        // Connections sink accepts.
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>tone</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/flac:*\">http://127.0.0.1/a.flac</res></item></DIDL-Lite>";
        // Insert after id 0 puts the track at the head of the playlist; its single output is the
        // new track's id.
        SingleOutputAction<Object> insert = new SingleOutputAction<>(upnp.controlPointHost.getControlPoint(), service("Playlist"), "Insert");
        insert.addArgument("AfterId", "0");
        insert.addArgument("Uri", "http://127.0.0.1/a.flac");
        insert.addArgument("Metadata", meta);
        String id = insert.getReturnValue().toString();

        // SeekId on that id should make the bridge set the URI on the AV transport and start
        // playing; awaitResult waits for the action to finish.
        UpnpAction seek = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Playlist"), "SeekId");
        seek.addArgument("Value", id);
        seek.awaitResult();
        // containsAll checks that both calls arrived, not their order.
        assertTrue(calls.toString(), calls.containsAll(List.of("uri http://127.0.0.1/a.flac", "play")));

        UpnpAction volume = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Volume"), "SetVolume");
        volume.addArgument("Value", "30");
        volume.awaitResult();
        // The test expects the value 30 to reach the AV rendering control as it was sent.
        assertTrue(calls.toString(), calls.contains("volume 30"));
    }
}
