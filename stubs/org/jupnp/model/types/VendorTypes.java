/*
 * Stand-in for the device and service type constants that the app's UPnP stack build added
 * (jUPnP has none of them): root devices the app treats specially.
 */
package org.jupnp.model.types;

public class VendorTypes {

    /** DIAL receivers, among them the Amazon Fire TV. */
    public static final DeviceType DIAL_DEVICE = new DeviceType("dial-multiscreen-org", "dial", 1);

    /** Sonos players. */
    public static final DeviceType ZONE_PLAYER = new UDADeviceType("ZonePlayer", 1);

    /** Home automation controllers. */
    public static final DeviceType HOME_AUTOMATION_GATEWAY = new DeviceType("schemas-micasaverde-com", "HomeAutomationGateway", 1);

    /** Denon/Marantz AIOS root devices. */
    public static final DeviceType DENON_AIOS_DEVICE = new DeviceType("schemas-denon-com", "AiosDevice", 1);

    /**
     * The service of a media server whose "Restart" action restarts it. Its real URN is not known
     * from the app: this names it in the UPnP forum's namespace after that action.
     */
    public static final ServiceType RESTART_SERVICE = new UDAServiceType("Restart", 1);
}
