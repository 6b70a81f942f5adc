package firetv;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.VendorTypes;

/**
 * Stand-in for an Amazon Fire TV (the real one can't be had here): its DIAL device, as it
 * describes itself over UPnP (manufacturer Amazon), and the Fling player it hosts, announced to
 * the Fling SDK stand-in's discovery under the device's UDN. The player keeps the state it is
 * told.
 */
public class FireTVDevice {
    public final LocalDevice device;
    public final RemoteMediaPlayer player;

    public FireTVDevice(String name) throws ValidationException {
        UDN udn = new UDN(java.util.UUID.nameUUIDFromBytes(("FireTV " + name).getBytes()));
        device = new LocalDevice(new DeviceIdentity(udn), VendorTypes.DIAL_DEVICE,
                new DeviceDetails(name, new ManufacturerDetails("Amazon"), new ModelDetails("AFTMM", "Fire TV")), new LocalService[0]);
        player = new RemoteMediaPlayer(name, udn.getIdentifierString());
    }

    /** Switches the Fire TV on: its player can be found. */
    public void start() {
        DiscoveryController.announce(player);
    }

    public void stop() {
        DiscoveryController.withdraw(player);
    }
}
