/*
 * Tests the OpenHome device that OpenHomeServices publishes for a renderer, by calling its
 * Playlist, Volume, Product, Time and Credentials actions from a control point over LoopbackUpnp.
 * Before each test, publish builds the services around a RecordingRenderer and a RecordingProvider
 * and publishes them as a RemoteDevice, and shutDown closes the loopback afterwards. The tests
 * then act on the device, either as raw UPnP actions through call and UpnpAction or through the
 * app's own LinnDS control. They check the device's answers and the calls the services passed on
 * to the renderer and the provider. The listeners the renderer captured let a test fire
 * renderer-side events, such as a track advance or a new play position.
 */
package upnp.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.upnp.LoopbackUpnp;
import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.NameValuePair;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.openhome.service.CredentialsProvider;
import com.evvera.upnp.openhome.service.CredentialsService;
import com.evvera.upnp.openhome.service.OpenHomeServiceId;
import com.evvera.upnp.openhome.service.ProductService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ErrorCode;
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
        /**
         * Holds each renderer command as a string, in the order it arrived, so tests can check for
         * a whole set with containsAll, for a single command, or for the last element.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The services register progress and state listeners through addProgressListener and
         * addStateListener, and these two fields keep them, so a test can act as the playing
         * renderer.
         */
        PlaybackProgressListener progress;
        TransportStateListener state;
        /**
         * Starts at 20, and setVolume overwrites it, so getVolume reports what the device was last
         * told to set, for example 35 after SetVolume 35.
         */
        long volume = 20;

        public void addLengthListener(PlayingLengthListener l) {}
        public void addMetadataListener(MetadataListener l) {}
        public void addProgressListener(PlaybackProgressListener l) { progress = l; }
        public void addStateListener(TransportStateListener l) { state = l; }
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

    /** A streaming service's log-in: takes the user and password it is given. */
    static class RecordingProvider extends CredentialsProvider {
        String login;

        RecordingProvider() {
            super("tidalhifi.com", "tidal", "LOSSLESS");
        }

        /**
         * Keeps the user and password exactly as they arrive and returns a token built from the
         * user, so "user" and "secret" give a login of "user:secret" and the token "token-user".
         */
        protected String loginImpl(String username, String clearPassword) {
            login = username + ":" + clearPassword;
            return "token-" + username;
        }

        public NameValuePair rewriteUrlMetadata(AbstractRenderer r, OpenHomeServices.RendererSettings s, URI uri, String metadata) {
            return null;
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh renderer,
     * provider and loopback.
     */
    LoopbackUpnp upnp;
    RecordingRenderer renderer = new RecordingRenderer();
    RecordingProvider tidal = new RecordingProvider();
    RemoteDevice device;

    @Before
    public void publish() throws Exception {
        upnp = new LoopbackUpnp();
        OpenHomeServices services = new OpenHomeServices(UDN.valueOf("openhome-loopback"),
                new DeviceDetails("Phone (OpenHome)", new ManufacturerDetails("Acme"), new ModelDetails("Renderer (OpenHome)")),
                new Icon[0], "Kitchen", "Phone", renderer, null, new OpenHomeServices.CredentialsStore() {
                    public void onCredentialsAdded(CredentialsProvider c) {}
                    public void onCredentialsRemoved(CredentialsProvider c) {}
                    // Only the provider's own id resolves to the recording provider, and any other
                    // id gets null.
                    public Object getCredentialsFor(String id) { return id.equals(tidal.getId()) ? tidal : null; }
                    public OpenHomeServices.CredentialsData fetchCredentials(CredentialsProvider c) { return null; }
                });
        // The control point works against the RemoteDevice that publish returns, not the local
        // services object.
        device = upnp.publish(services.getUpnpService());
    }

    @After
    public void shutDown() {
        // Closes the loopback after each test, so the next test publishes on a fresh one.
        upnp.close();
    }

    Service service(String name) {
        return device.findService(new ServiceType(OpenHomeServiceId.DEFAULT_NAMESPACE, name, 1));
    }

    /**
     * Reads args as name/value pairs, so an odd count throws at args[i + 1]; it returns the
     * action's single output value.
     */
    Object call(String service, String action, String... args) throws Exception {
        SingleOutputAction<Object> a = new SingleOutputAction<>(upnp.controlPointHost.getControlPoint(), service(service), action);
        for (int i = 0; i < args.length; i += 2)
            a.addArgument(args[i], args[i + 1]);
        return a.getReturnValue();
    }

    static String out(UpnpAction action, String name) {
        // Returns an output by name as a string, so a test can compare numbers such as 12 and 200
        // as text.
        return action.getActionInvocation().getOutput(name).getValue().toString();
    }

    @Test
    public void playlistInsertReadAndPlayReachTheRenderer() throws Exception {
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"1\"/></DIDL-Lite>";
        // Insert with AfterId 0 puts the track at the head of the empty playlist and returns the
        // id of the new entry.
        String id = call("Playlist", "Insert", "AfterId", "0", "Uri", "http://127.0.0.1/a.flac", "Metadata", meta).toString();
        String second = call("Playlist", "Insert", "AfterId", id, "Uri", "http://127.0.0.1/b.flac", "Metadata", meta).toString();

        UpnpAction read = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Playlist"), "Read");
        read.addArgument("Id", id);
        // awaitResult blocks until the device answers, and it throws ActionException when the
        // device refuses the action, as the refusal test relies on.
        read.awaitResult();
        assertEquals("http://127.0.0.1/a.flac", out(read, "Uri"));

        UpnpAction seek = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Playlist"), "SeekId");
        seek.addArgument("Value", id);
        seek.awaitResult();
        // Seeking to the first track must set it, start play and queue the track after it as next;
        // containsAll accepts these in any order, and the message shows the full call list.
        assertTrue(renderer.calls.toString(), renderer.calls.containsAll(List.of("track http://127.0.0.1/a.flac", "play", "next http://127.0.0.1/b.flac")));
        // A later insert gets a larger id than an earlier one.
        assertTrue(Long.parseLong(second) > Long.parseLong(id));
    }

    @Test
    public void onTrackAdvanceTheNextTrackBecomesCurrentAndTheOneAfterIsQueued() throws Exception {
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"1\"/></DIDL-Lite>";
        String a = call("Playlist", "Insert", "AfterId", "0", "Uri", "http://127.0.0.1/a.flac", "Metadata", meta).toString();
        String b = call("Playlist", "Insert", "AfterId", a, "Uri", "http://127.0.0.1/b.flac", "Metadata", meta).toString();
        call("Playlist", "Insert", "AfterId", b, "Uri", "http://127.0.0.1/c.flac", "Metadata", meta);
        UpnpAction seek = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Playlist"), "SeekId");
        seek.addArgument("Value", a);
        seek.awaitResult();

        // Fires the renderer's track-advance event as if a.flac had ended, which makes b current,
        // so Id reports b and the last renderer call queues c.flac as next.
        renderer.state.onTrackAdvance();
        assertEquals(b, call("Playlist", "Id").toString());
        assertEquals("next http://127.0.0.1/c.flac", renderer.calls.get(renderer.calls.size() - 1));
    }

    @Test
    public void withShuffleOnNextAfterDeletingTheCurrentTrackPlaysAnother() throws Exception {
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"1\"/></DIDL-Lite>";
        String a = call("Playlist", "Insert", "AfterId", "0", "Uri", "http://127.0.0.1/a.flac", "Metadata", meta).toString();
        call("Playlist", "Insert", "AfterId", a, "Uri", "http://127.0.0.1/b.flac", "Metadata", meta);
        // Each row gives an action name, optionally followed by one argument name and its value;
        // Next has no argument.
        String[][] actions = {{"SetShuffle", "Value", "true"}, {"SeekId", "Value", a}, {"DeleteId", "Value", a}, {"Next"}};
        for (String[] action : actions) {
            UpnpAction u = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Playlist"), action[0]);
            if (action.length > 1)
                u.addArgument(action[1], action[2]);
            u.awaitResult();
        }
        // With a deleted, b is the only track left, so Next must set b on the renderer.
        assertTrue(renderer.calls.toString(), renderer.calls.contains("track http://127.0.0.1/b.flac"));
    }

    @Test
    public void unknownTrackIdsAreRefusedAsInvalidArguments() throws Exception {
        // Each row pairs an action with its id argument; the playlist is empty in this test, so id
        // 999 names no track.
        for (String[] action : new String[][]{{"DeleteId", "Value"}, {"Read", "Id"}, {"SeekId", "Value"}}) {
            UpnpAction a = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Playlist"), action[0]);
            a.addArgument(action[1], "999");
            try {
                a.awaitResult();
                fail(action[0]);
            } catch (ActionException e) {
                // The action name is the failure message, so a failure shows which action returned
                // the wrong error code.
                assertEquals(action[0], ErrorCode.INVALID_ARGS.getCode(), e.getErrorCode());
            }
        }
        // A refused action must not reach the renderer at all.
        assertTrue(renderer.calls.isEmpty());
    }

    @Test
    public void volumeProductAndTimeAnswerAndVolumeIsEvented() throws Exception {
        CountDownLatch evented = new CountDownLatch(1);
        // The latch counts down only on an event whose Volume is 35, so an event that still
        // carries the starting volume of 20 does not count.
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
        // Gives the subscription time to be established before the volume changes.
        Thread.sleep(500);

        UpnpAction setVolume = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Volume"), "SetVolume");
        setVolume.addArgument("Value", "35");
        setVolume.awaitResult();
        assertEquals(35, renderer.volume);
        assertEquals("35", call("Volume", "Volume").toString());
        // Waits up to 10 seconds for the Volume event that carries 35.
        assertTrue(evented.await(10, TimeUnit.SECONDS));

        UpnpAction product = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Product"), "Product");
        product.awaitResult();
        // Room and Name are the "Kitchen" and "Phone" strings given to OpenHomeServices in
        // publish.
        assertEquals("Kitchen", out(product, "Room"));
        assertEquals("Phone", out(product, "Name"));

        // Feeds a length of 200 and a position of 12 through the captured progress listener, which
        // the Time action then reports as Duration and Seconds.
        renderer.progress.OnPlayingLengthChanged(200);
        renderer.progress.OnPlayingPositionChanged(12);
        UpnpAction time = new UpnpAction(upnp.controlPointHost.getControlPoint(), service("Time"), "Time");
        time.awaitResult();
        assertEquals("12", out(time, "Seconds"));
        assertEquals("200", out(time, "Duration"));
    }

    @Test
    public void theAppsOpenHomeControlReadsSourcesAndSetsVolume() throws Exception {
        // Drives the published device through the app's OpenHome control class rather than through
        // raw actions.
        LinnDS ds = new LinnDS(upnp.controlPointHost.getControlPoint(), device, null);
        assertEquals("Playlist", ds.getSources().getPlaylistSource().getName());
        assertTrue(ds.hasPlaylist());
        assertEquals("Kitchen", ds.getRoomName());
        ds.setVolume(40);
        assertEquals(40, renderer.volume);
        // the queue takes the device's size from its Playlist events
        ds.setActive(true);
        // Polls up to 200 times, about 25 ms apart (roughly 5 seconds in all), and idles the main
        // looper each time so callbacks posted to it run; it stops as soon as the size is 10000.
        for (int i = 0; i < 200 && ds.getPlaylist().getMaxSize() != 10000; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(10000, ds.getPlaylist().getMaxSize());
    }

    @Test
    public void theAppsOpenHomeControlTakesADeviceWithOnlyAProductService() throws Exception {
        DeviceDetails details = new DeviceDetails("Bare", new ManufacturerDetails("Acme"), new ModelDetails("Bare"));
        // Builds the Product service from its annotations, and its manager creates the service
        // instance around the same renderer with the room "Hall" and the name "Bare".
        LocalService<ProductService> product = new AnnotationLocalServiceBinder().read(ProductService.class);
        product.setManager(new DefaultServiceManager<ProductService>(product) {
            protected ProductService createServiceInstance() {
                return new ProductService(this, renderer, details, "Hall", "Bare");
            }
        });
        // Publishes a device whose only service is Product, so it has no Playlist or Volume
        // service.
        RemoteDevice bare = upnp.publish(new LocalDevice(new DeviceIdentity(UDN.valueOf("openhome-bare")),
                new DeviceType("linn-co-uk", "Source", 1), details, new Icon[0], new LocalService[]{product}));
        LinnDS ds = new LinnDS(upnp.controlPointHost.getControlPoint(), bare, null);
        // Activation still succeeds on this device, while the checks below report neither a
        // playlist nor volume control.
        assertTrue(ds.setActive(true));
        assertFalse(ds.hasPlaylist());
        assertFalse(ds.hasVolumeControl());
    }

    @Test
    public void credentialsSetByTheAppAreDecryptedAndLoggedIn() throws Exception {
        LinnDS ds = new LinnDS(upnp.controlPointHost.getControlPoint(), device, null);
        // Sends the credentials through the device's Credentials service, and the provider's
        // loginImpl receives the password as the clear "secret".
        ds.getCredentialsService().setCredentials("tidalhifi.com", "user", "secret");
        assertEquals("user:secret", tidal.login);
        // Login returns the token that loginImpl produced for the stored user.
        assertEquals("token-user", ds.getCredentialsService().login("tidalhifi.com"));
        assertEquals("user", ds.getCredentialsService().getStatus("tidalhifi.com").username);
    }
}
