/*
 * Publishes an annotated volume service on a fresh LoopbackUpnp before each test and calls it
 * through the app's UpnpAction over loopback HTTP. SetVolume then GetVolume checks that a result
 * arrives and can be read back through SingleOutputAction. A refused volume checks that the
 * device's error code and message reach the caller. An action name the service lacks is expected
 * to fail as soon as the UpnpAction is built.
 */
package app.upnp.dlna.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.upnp.LoopbackUpnp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** UpnpAction and its result-reading subclasses against a device reached over loopback HTTP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpnpActionTest {

    /** A renderer's volume control that refuses volumes above 100. */
    @UpnpService(serviceId = @UpnpServiceId("RenderingControl"), serviceType = @UpnpServiceType(value = "RenderingControl", version = 1))
    public static class VolumeControl {

        /**
         * Declares the type used by both actions' arguments; sendEvents is false, so the variable
         * is not sent in events.
         */
        @UpnpStateVariable(defaultValue = "30", sendEvents = false)
        private UnsignedIntegerTwoBytes volume = new UnsignedIntegerTwoBytes(30);

        @org.jupnp.binding.annotations.UpnpAction(out = @UpnpOutputArgument(name = "CurrentVolume"))
        public UnsignedIntegerTwoBytes getVolume() {
            return volume;
        }

        @org.jupnp.binding.annotations.UpnpAction
        public void setVolume(@UpnpInputArgument(name = "DesiredVolume") UnsignedIntegerTwoBytes desiredVolume) throws ActionException {
            if (desiredVolume.getValue() > 100) {
                // The error code is taken from the AVTransport codes; the test only checks that
                // the same code comes back to the caller.
                throw new ActionException(AVTransportErrorCode.TRANSPORT_LOCKED.getCode(), "volume locked above 100");
            }
            volume = desiredVolume;
        }
    }

    private LoopbackUpnp upnp;
    private Service rendering;

    @Before
    public void publishRenderer() throws Exception {
        upnp = new LoopbackUpnp();
        LocalService<VolumeControl> service = new AnnotationLocalServiceBinder().read(VolumeControl.class);
        // The manager holds the VolumeControl instance that answers calls, so the volume set by
        // SetVolume is what GetVolume returns within a test.
        service.setManager(new DefaultServiceManager<>(service, VolumeControl.class));
        RemoteDevice renderer = upnp.publish(new LocalDevice(new DeviceIdentity(UDN.valueOf("loopback-renderer")),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Loopback renderer"), service));
        // The control point's copy of the service, read from its descriptors, so every action
        // below goes over loopback HTTP.
        rendering = renderer.findService(new UDAServiceType("RenderingControl", 1));
    }

    @After
    public void shutDown() {
        upnp.close();
    }

    @Test
    public void actionResultArrives() throws Exception {
        UpnpAction setVolume = new UpnpAction(upnp.controlPointHost.getControlPoint(), rendering, "SetVolume");
        setVolume.addArgument("DesiredVolume", "42");
        // The GetVolume below can read 42 only after SetVolume has finished, and the test relies
        // on awaitResult for that.
        setVolume.awaitResult();

        SingleOutputAction<Object> getVolume = new SingleOutputAction<>(upnp.controlPointHost.getControlPoint(), rendering, "GetVolume");
        // Compared as text because the output's type is left as Object.
        assertEquals("42", getVolume.getReturnValue().toString());
    }

    @Test
    public void deviceErrorSurfacesFromAwaitResult() throws Exception {
        UpnpAction setVolume = new UpnpAction(upnp.controlPointHost.getControlPoint(), rendering, "SetVolume");
        setVolume.addArgument("DesiredVolume", "150");
        try {
            // 150 is above the limit in VolumeControl.setVolume, so the device answers with an
            // error instead of a result.
            setVolume.awaitResult();
            fail("the renderer's refusal must surface");
        } catch (ActionException e) {
            assertEquals(AVTransportErrorCode.TRANSPORT_LOCKED.getCode(), e.getErrorCode());
            // The message is passed to assertTrue so that a failure shows the text that actually
            // arrived.
            assertTrue(e.getMessage(), e.getMessage().contains("volume locked above 100"));
        }
    }

    @Test(expected = UpnpAction.ActionNotFoundException.class)
    public void unknownActionIsRefusedBeforeSending() throws Exception {
        // The service description has only GetVolume and SetVolume, so this name must fail in the
        // constructor, before any request is sent.
        new UpnpAction(upnp.controlPointHost.getControlPoint(), rendering, "SetLoudness");
    }
}
