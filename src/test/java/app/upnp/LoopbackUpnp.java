package app.upnp;

import org.jupnp.UpnpService;
import org.jupnp.android.AndroidNetworkAddressFactory;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;

/**
 * Two UPnP services in one JVM on 127.0.0.1 (or another address of this machine): one hosts local
 * devices, the other is a control point that reaches them over HTTP. There is no multicast on
 * loopback, so a device is handed to the control point by its descriptor URL instead of being
 * discovered.
 */
public class LoopbackUpnp implements Closeable {

    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** The address both are on: loopback, or one of this machine's network addresses. */
    public final InetAddress address;
    public final UpnpService deviceHost;
    public final UpnpService controlPointHost;

    public LoopbackUpnp() {
        this(LOOPBACK);
    }

    public LoopbackUpnp(InetAddress address) {
        this.address = address;
        deviceHost = start(address);
        controlPointHost = start(address);
    }

    /** Publishes the device and returns it as the control point sees it, read from its descriptors. */
    public RemoteDevice publish(LocalDevice device) throws Exception {
        deviceHost.getRegistry().addDevice(device);
        int port = deviceHost.getRouter().getActiveStreamServers(address).get(0).getPort();
        URL descriptor = new URL("http", address.getHostAddress(), port,
                deviceHost.getConfiguration().getNamespace().getDescriptorPathString(device));
        UDN udn = device.getIdentity().getUdn();
        new RetrieveRemoteDescriptors(controlPointHost,
                new RemoteDevice(new RemoteDeviceIdentity(udn, 1800, descriptor, null, address))).run();
        return controlPointHost.getRegistry().getRemoteDevice(udn, true);
    }

    @Override
    public void close() {
        controlPointHost.shutdown();
        deviceHost.shutdown();
    }

    private static UpnpService start(InetAddress address) {
        UpnpService upnpService = new AndroidUpnpServiceImpl(new LoopbackConfiguration(address));
        upnpService.startup();
        return upnpService;
    }

    /** The app's configuration, bound to one address only (of the loopback interface, unless told) and without multicast. */
    static class LoopbackConfiguration extends AndroidUpnpServiceConfiguration {
        private final InetAddress address;

        LoopbackConfiguration(InetAddress address) {
            this.address = address;
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new AndroidNetworkAddressFactory(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    return iface.isUp() && java.util.Collections.list(iface.getInetAddresses()).contains(LoopbackConfiguration.this.address);
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
                    return address.equals(LoopbackConfiguration.this.address);
                }
            };
        }

        @Override
        public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
            return null;
        }

        @Override
        public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
            return null;
        }
    }
}
