/*
 * Finds Google Cast devices over mDNS (JmDNS), with one listener per network interface. Each
 * resolved service becomes a GoogleCastMediaRenderer whose device descriptor is added to the jupnp
 * registry, and the descriptor is removed again when the service disappears. Work triggered by
 * mDNS events runs on each listener's ThreadExecutor. serviceListeners is the shared on/off state:
 * it is non-null only between startDiscovery and stopDiscovery, and queued tasks do nothing once
 * it is null.
 */
package com.evvera.android.bubbleupnp;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import com.evvera.android.utils.BaseApplication;
import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import app.audio.ThreadExecutor;

import org.jupnp.support.avtransport.AVTransportException;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Device;
import org.jupnp.registry.Registry;

public class GoogleCastDiscovery {

    private static final Logger logger = Logger.getLogger(GoogleCastDiscovery.class.getName());
    /**
     * Renderers are published here so they appear alongside other UPnP devices, and they are
     * removed here when their service goes away.
     */
    final Registry deviceRegistry;

    final String userAgent;
    /**
     * Null means discovery is stopped; startDiscovery and stopDiscovery use it as their guard.
     */
    List<GoogleCastServiceListener> serviceListeners;
    /** The server that transcodes what a found device can't play (null: none), asked at each play. */
    java.util.function.Supplier<com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer> transcodeServer = () -> null;

    /**
     * Owns one JmDNS instance bound to a single interface, plus the renderers found through it.
     */
    private class GoogleCastServiceListener implements ServiceListener {

        JmDNS _jmdns;
        /**
         * This map is read and written only inside tasks submitted to _threadExecutor. It
         * deduplicates by mDNS service name and lets a removal find its renderer.
         */
        final Map<String, GoogleCastMediaRenderer> _googleCastRenderersByServiceInfoName = new HashMap<>();
        /**
         * This map is concurrent because findRenderer reads it from outside the executor while
         * tasks update it.
         */
        final Map<Device, GoogleCastMediaRenderer> _googleCastRenderersByDevice = new ConcurrentHashMap<>();
        final ThreadExecutor _threadExecutor = ThreadExecutor.create();

        /**
         * The listener is registered before list() is called, so services answered by that query
         * reach this listener. An IOException from JmDNS.create aborts construction and the caller
         * skips this interface.
         */
        public GoogleCastServiceListener(InetAddress address) throws IOException {
            _jmdns = JmDNS.create(address);
            _jmdns.addServiceListener("_googlecast._tcp.local.", this);
            _jmdns.list("_googlecast._tcp.local.");
            logger.info("started Google Cast device discovery on network interface: " + address);
        }

        public GoogleCastMediaRenderer getGoogleCastMediaRenderer(Device device) {
            return _googleCastRenderersByDevice.get(device);
        }


        private class BadPropertyException extends Exception {

            public BadPropertyException(String msg) {
                super(msg);
            }

            public BadPropertyException(Throwable t) {
                super(t);
            }
        }

        /**
         * Decodes the raw TXT record bytes as UTF-8 rather than using JmDNS's string accessor. A
         * null result throws; the NO_VALUE sentinel is compared by identity.
         */
        String getPropertyStringFixedEmoji(ServiceInfo info, String name) throws BadPropertyException {
            byte[] bytes = info.getPropertyBytes(name);
            if (bytes == null) {
                throw new BadPropertyException(String.format("bad or missing property name=%s", name));
            }

            // a property present without a value counts as "true"
            if (bytes == ServiceInfo.NO_VALUE) {
                return "true";
            }

            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new BadPropertyException(e);
            }
        }

        String getPropertyStringSafe(ServiceInfo info, String name) throws BadPropertyException {
            return getPropertyStringSafe(info, name, true);
        }

        /**
         * An empty or missing value either throws, ending the device's creation through the catch
         * in serviceResolved, or with fatal false logs a warning and returns null. So a missing
         * "ic" gives a null icon URL, while a missing "md" drops the device.
         */
        String getPropertyStringSafe(ServiceInfo info, String name, boolean fatal) throws BadPropertyException {
            String value = info.getPropertyString(name);
            if (StringUtils.isEmpty(value)) {
                String errmsg = String.format("bad or missing property name=%s", name);
                if (fatal) {
                    throw new BadPropertyException(errmsg);
                }
                logger.warning(errmsg);
                return null;
            }
            return value;
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            // Only asks JmDNS to resolve the service; the device is built later, when
            // serviceResolved fires with full info.
            _jmdns.requestServiceInfo("_googlecast._tcp.local.", event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            final ServiceEvent anEvent = event;
            // If the DNS cache still holds info for this name, the removal is ignored and the
            // renderer is kept.
            if (anEvent.getDNS().getServiceInfo("_googlecast._tcp.local.", anEvent.getName()) != null) {
                return;
            }
            _threadExecutor.submit(new Runnable() {
                public void run() {
                    if (GoogleCastDiscovery.this.serviceListeners == null) {
                        return;
                    }
                    // Both maps and the registry are cleared of the renderer before it is stopped.
                    GoogleCastMediaRenderer renderer = _googleCastRenderersByServiceInfoName.remove(anEvent.getName());
                    if (renderer != null) {
                        _googleCastRenderersByDevice.remove(renderer.getDeviceDescriptor());
                        deviceRegistry.removeDevice(renderer.getDeviceDescriptor());
                        renderer.stop(false);
                        logger.info("Google Cast device removed: " + renderer.getFriendlyName());
                    }
                }
            });
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            final ServiceInfo serviceInfo = event.getInfo();
            if (serviceInfo == null) {
                return;
            }
            // Construction runs on the executor, off the JmDNS callback thread; the stopped check
            // is repeated inside the task because discovery may end before it runs.
            _threadExecutor.submit(new Runnable() {

                public void run() {
                    if (GoogleCastDiscovery.this.serviceListeners == null) {
                        return;
                    }
                    String id = serviceInfo.getPropertyString("id");
                    if (StringUtils.isEmpty(id)) {
                        // services without an id are skipped
                        return;
                    }

                    try {
                        String name = serviceInfo.getName();
                        String address;
                        // A NullPointerException from getHostAddress is logged and the device is
                        // skipped.
                        try {
                            address = serviceInfo.getHostAddress();
                        } catch (NullPointerException e) {
                            BaseApplication.logError(e);
                            return;
                        }
                        int port = serviceInfo.getPort();

                        // A name that is already registered is not built twice, so repeated
                        // resolve events for one service add a single device.
                        if (_googleCastRenderersByServiceInfoName.get(name) != null) {
                            return;
                        }

                        String friendlyName = getPropertyStringFixedEmoji(serviceInfo, "fn");
                        if ("POCOPHONE F1".equals(friendlyName)) {
                            // devices advertised under this name are ignored
                            logger.warning("discarding: " + friendlyName);
                            return;
                        }
                        String iconUrl = getPropertyStringSafe(serviceInfo, "ic", false);
                        String model = getPropertyStringSafe(serviceInfo, "md");
                        // When the model is one of these two values, the renderer gets
                        // isGroupOrAudio true and the negated flag in its last argument.
                        boolean isGroupOrAudio = "Chromecast Audio".equals(model) || "Google Cast Group".equals(model);

                        String iconLabel = friendlyName;
                        if (AppFlags.isMarkCastDeviceNames()) {
                            iconLabel = String.format("%s (*)", friendlyName);
                        }
                        final GoogleCastMediaRenderer renderer = new GoogleCastMediaRenderer(address, port, friendlyName, iconLabel, id, com.evvera.android.utils.AppUtils.getClientName(BubbleUPnPBaseApplication.getInstance2()), iconUrl, isGroupOrAudio,
                                "YOUR_CAST_APP_ID", transcodeServer, BubbleUPnPBaseApplication.getInstance2().getImageCache(), userAgent, 0, !isGroupOrAudio);

                        // A failure to start is only logged; the renderer is still stored and
                        // registered below.
                        try {
                            renderer.start();
                        } catch (AVTransportException e) {
                            logger.warning("tryJoin failed: " + e);
                        }

                        // Stored in both maps before the registry learns of it, so a lookup by
                        // device works once it is visible.
                        _googleCastRenderersByServiceInfoName.put(name, renderer);
                        _googleCastRenderersByDevice.put(renderer.getDeviceDescriptor(), renderer);
                        deviceRegistry.addDevice(renderer.getDeviceDescriptor(), new org.jupnp.model.DiscoveryOptions(false));
                        logger.info(String.format("Google Cast device added: %s\n\n%s\n\n", friendlyName, serviceInfo));
                    } catch (ValidationException | org.jupnp.registry.RegistrationException | BadPropertyException e) {
                        logger.warning(String.format(Locale.ROOT, "failed to create Google Cast UPnP AV device: %s: %s", e, serviceInfo));
                    }
                }
            });
        }

        /**
         * Stops every renderer found on this interface, detaches and closes JmDNS, then clears the
         * field. It does not remove devices from the registry.
         */
        public void shutdown() {
            for (GoogleCastMediaRenderer renderer : _googleCastRenderersByDevice.values()) {
                renderer.stop(true);
            }
            _jmdns.removeServiceListener("_googlecast._tcp.local.", this);
            org.apache.commons.io.IOUtils.closeQuietly(_jmdns);
            // The host name is read after close for the log line, before the reference is dropped.
            logger.info("stopped Google Cast device discovery on network interface: " + _jmdns.getHostName());
            _jmdns = null;
        }
    }

    public GoogleCastDiscovery(Registry registry, String userAgent) {
        this.deviceRegistry = registry;
        this.userAgent = userAgent;
    }

    /**
     * Asks each interface listener in turn and returns the first renderer mapped to the device, or
     * null if none has it.
     */
    public GoogleCastMediaRenderer findRenderer(Device device) {
        for (GoogleCastServiceListener listener : serviceListeners) {
            GoogleCastMediaRenderer renderer = listener.getGoogleCastMediaRenderer(device);
            if (renderer != null)
                return renderer;
        }
        return null;
    }


    /**
     * A second call while running does nothing. An interface whose JmDNS fails to start is logged
     * and left out, so the list can end up empty.
     */
    public void startDiscovery(InetAddress[] mcastIfaces) {
        if (this.serviceListeners != null)
            return;
        this.serviceListeners = new ArrayList<>();

        for (InetAddress iface : mcastIfaces) {
            try {
                this.serviceListeners.add(new GoogleCastServiceListener(iface));
            } catch (IOException e) {
                logger.warning(String.format("failed to start Google Cast device discovery on network interface: %s: %s", iface, e));
            }
        }
    }

    public void stopDiscovery() {
        if (this.serviceListeners == null)
            return;

        for (GoogleCastServiceListener listener : this.serviceListeners) {
            listener.shutdown();
        }
        // Clearing the list marks discovery as stopped, so tasks still queued on the executors
        // return without touching the maps or the registry.
        this.serviceListeners = null;
    }
}
