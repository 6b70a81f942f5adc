/*
 * Runs one connection cycle for a remote server on a background thread. Any existing endpoint link
 * is torn down first; then, unless connectOnly is set, the connection is tested, port forwards are
 * added and a new endpoint resource is registered with the bridge's link manager. The device's
 * handle is the shared state that marks a live link: createRemoteLink sets it and clears it on
 * failure, and doInBackground reads it for both teardown and result. Status steps are logged on
 * the UI thread by publishing Runnables, and abort stops the cycle between steps or during
 * registration.
 */
package com.evvera.android.bubbleupnp;

import android.os.AsyncTask;

import com.evvera.android.utils.PortForwarder;
import com.evvera.upnp.bubbleupnpserver.RendererCapabilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.logging.Logger;

import org.jupnp.bridge.BridgeUpnpService;
import org.jupnp.bridge.BridgeUpnpServiceConfiguration;
import org.jupnp.bridge.link.EndpointResource;

public class RemoteNetworkConnectTask extends AsyncTask<Void, Runnable, Boolean> {
    private static final Logger logger = Logger.getLogger(RemoteNetworkConnectTask.class.getName());

    BridgeUpnpService service;
    RemoteServer device;
    /**
     * Written by abort on the caller's thread and read by the worker and the progress listener,
     * hence volatile.
     */
    volatile boolean aborted;
    boolean connectOnly;
    int attempt = 0;

    public RemoteNetworkConnectTask(BridgeUpnpService service, RemoteServer device, boolean connectOnly) {
        this.service = service;
        this.device = device;
        this.connectOnly = connectOnly;
    }

    /**
     * Clears the handle before deregistering, so hasHandle already reports no link while the link
     * manager removes the resource.
     */
    private void unregisterDevice(RemoteServer device) {
        EndpointResource openvpnLink = device.getHandle();
        device.setHandle(null);
        service.getLinkManager().deregisterAndDelete(openvpnLink);
    }

    public void abort() {
        aborted = true;
        // cancel(true) may interrupt the worker; an interruption during the connection test makes
        // doInBackground return false.
        cancel(true);
    }

    /**
     * Leaves the device without a handle on failure: a malformed host returns before the handle is
     * set, and a rejected registration calls unregisterDevice.
     */
    public void createRemoteLink() {
        URL url;
        try {
            url = new URL(device.getHost());
        } catch (MalformedURLException ex) {
            logger.warning("Invalid remote URL: " + device.getHost());
            return;
        }

        PortForwarder portForwarder = (PortForwarder)service.getConfiguration().getPortForwarder();
        RendererCapabilities capabilities = device.getServerInfo();
        // For https, also register the extra port reported by the server
        if (capabilities != null && "https".equals(url.getProtocol())) {
            // For example, an https host reporting HTTP port 8080 gets two forwards on the same
            // host: 8080 and the URL's own port.
            int port = capabilities.getHttpPort();
            if (port > 0) {
                portForwarder.add(url.getHost(), port, device.getLogin(), device.getDecryptedPassword());
            }
        }
        portForwarder.add(url.getHost(), url.getPort(), device.getLogin(), device.getDecryptedPassword());

        final org.jupnp.bridge.link.Endpoint openvpnLink = new org.jupnp.bridge.link.Endpoint(UUID.randomUUID().toString(), url, device);
        BridgeUpnpServiceConfiguration upnpService = service.getConfiguration();
        EndpointResource upnpLink = new EndpointResource(upnpService.getNamespace().getEndpointPath(openvpnLink.getId()), null, openvpnLink) {
            @Override
            public org.jupnp.bridge.link.LinkManager getLinkManager() {
                return service.getLinkManager();
            }
        };
        // Set before registering so the failure branch below can find the resource and remove it.
        device.setHandle(upnpLink);

        // deviceLoading is called off the UI thread, so it is routed through publishProgress;
        // isAborted lets the link manager see abort mid-registration.
        boolean res = (service.getLinkManager().registerAndPut(upnpLink, new org.jupnp.bridge.link.LinkManager.ProgressListener() {
            @Override
            public void deviceLoading(String deviceName) {
                publishProgress(new Runnable() {
                    @Override
                    public void run() {
                        logDeviceLoading(deviceName);
                    }
                });
            }

            @Override
            public boolean isAborted() {
                return aborted;
            }
        }));

        if (!res) {
            logger.warning("Link creation failed with remote: " + url);
            unregisterDevice(device);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // An existing link is removed first, so a reconnect starts with no handle.
        if (device.hasHandle()) {
            if (aborted) {
                return false;
            }

            publishProgress(new Runnable() {
                @Override
                public void run() {
                    logDisconnecting();
                }
            });

            unregisterDevice(device);

            publishProgress(new Runnable() {
                @Override
                public void run() {
                    logDisconnected();
                }
            });
        }

        // With connectOnly set, the task ends here after any teardown and reports success without
        // testing or linking.
        if (connectOnly) {
            return true;
        }

        if (aborted) {
            return false;
        }

        publishProgress(new Runnable() {
            @Override
            public void run() {
                logConnecting();
            }
        });

        try {
            // A non-null result is the error message; null means the test passed.
            final String error = device.testConnectionWithRetries(attempt);
            if (error != null) {
                publishProgress(new Runnable() {
                    @Override
                    public void run() {
                        logConnectionError(error);
                    }
                });
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }

        createRemoteLink();
        // createRemoteLink returns nothing, so the handle is the only sign that registration
        // succeeded.
        if (!device.hasHandle()) {
            return false;
        }

        publishProgress(new Runnable() {
            @Override
            public void run() {
                logConnected();
            }
        });

        return true;
    }

    // Each progress item is an action to run on the UI thread
    @Override
    protected void onProgressUpdate(Runnable... values) {
        // Only the first element is run; every publishProgress call in this class passes exactly
        // one Runnable.
        values[0].run();
    }

    protected void logDeviceLoading(String deviceName) {
        logger.info(String.format("loading new device: %s, remote network: %s", deviceName, device.getName()));
    }

    protected void logConnected() {
        logger.info(String.format("connected to '%s'", device.getName()));
    }

    protected void logConnectionError(String error) {
        logger.info(String.format("Error connecting to remote network %s: %s", device.getName(), error));
    }

    protected void logDisconnected() {
        logger.info(String.format("disconnected from '%s'", device.getName()));
    }

    protected void logConnecting() {
        logger.info(String.format("connecting to '%s'", device.getName()));
    }

    protected void logDisconnecting() {
        logger.info(String.format("disconnecting from '%s'", device.getName()));
    }

    /**
     * Read in doInBackground, so it must be set before the task executes to reach the connection
     * test.
     */
    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }
}
