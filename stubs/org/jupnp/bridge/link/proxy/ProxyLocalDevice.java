/*
 * Stand-in for the UPnP stack's "bridge" module: a device of a remote network, published on the
 * local network through a link.
 */
package org.jupnp.bridge.link.proxy;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.DeviceType;

public class ProxyLocalDevice extends LocalDevice {

    public ProxyLocalDevice(ProxyDeviceIdentity identity, DeviceType type, DeviceDetails details,
                            Icon[] icons, LocalService[] services) throws ValidationException {
        super(identity, type, details, icons, services);
    }

    @Override
    public ProxyDeviceIdentity getIdentity() {
        return (ProxyDeviceIdentity) super.getIdentity();
    }
}
