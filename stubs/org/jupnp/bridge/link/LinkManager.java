/*
 * Stand-in for the UPnP stack's "bridge" module: keeps the links to remote networks. Registering a
 * link PUTs it to the remote server (at the link's path under the server's address), which answers
 * with the descriptor paths of its devices, one a line. Each device is read from its descriptors
 * and joins the registry as a ProxyLocalDevice whose actions are sent to the remote device's control
 * address as SOAP. All requests go through the configuration's port forwarder (the app's HTTP client,
 * which holds the remote server's login). The proxy devices leave the registry with their link.
 */
package org.jupnp.bridge.link;

import org.jupnp.bridge.BridgeUpnpService;
import org.jupnp.bridge.link.proxy.ProxyDeviceIdentity;
import org.jupnp.bridge.link.proxy.ProxyLocalDevice;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.control.IncomingActionResponseMessage;
import org.jupnp.model.message.control.OutgoingActionRequestMessage;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.RegistryListener;
import org.jupnp.transport.spi.SOAPActionProcessor;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class LinkManager {

    private static final Logger log = Logger.getLogger(LinkManager.class.getName());

    /** Told about each device of a remote network while its link is registered. */
    public interface ProgressListener {

        void deviceLoading(String deviceName);

        /** Checked between steps: true ends the registration. */
        boolean isAborted();
    }

    private final BridgeUpnpService upnpService;
    private final Map<String, EndpointResource> links = new ConcurrentHashMap<>();
    private final RegistryListener deviceDiscovery = new DefaultRegistryListener();

    public LinkManager(BridgeUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    /** The listener the bridge adds to the local registry. */
    public RegistryListener getDeviceDiscovery() {
        return deviceDiscovery;
    }

    /** Registers the link and loads its devices; false when aborted or when they cannot be loaded. */
    public boolean registerAndPut(EndpointResource resource, ProgressListener listener) {
        if (listener != null && listener.isAborted()) {
            return false;
        }
        Endpoint endpoint = resource.getEndpoint();
        links.put(endpoint.getId(), resource);
        log.info("registered link to " + endpoint.getCallback());
        try {
            URL link = new URL(endpoint.getCallback(), resource.getPath().getPath());
            for (String path : send(new HttpPut(link.toString()), null).split("\\s+")) {
                if (path.isEmpty())
                    continue;
                if (listener != null && listener.isAborted())
                    return false;
                LocalDevice device = proxy(endpoint, new URL(link, path), listener);
                upnpService.getRegistry().addDevice(device, new DiscoveryOptions(false));
            }
            return true;
        } catch (Exception e) {
            log.warning("cannot load the devices of " + endpoint.getCallback() + ": " + e);
            return false;
        }
    }

    /** The answer's body; an error status fails, unless status is given to take it (a SOAP fault comes with 500). */
    private String send(HttpRequestBase request, int[] status) throws IOException {
        HttpResponse response = ((HttpClient) upnpService.getConfiguration().getPortForwarder()).execute(request);
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        int code = response.getStatusLine().getStatusCode();
        if (status != null)
            status[0] = code;
        else if (code >= 300)
            throw new IOException("HTTP " + code + " from " + request.getURI());
        return text;
    }

    /** The remote device read from its descriptors, as a local device whose actions go to it. */
    private LocalDevice proxy(Endpoint endpoint, URL descriptor, ProgressListener listener) throws Exception {
        RemoteDevice remote = new RemoteDevice(new RemoteDeviceIdentity(new UDN(UUID.randomUUID()), 1800, descriptor, null, null));
        remote = upnpService.getConfiguration().getDeviceDescriptorBinderUDA10().describe(remote, send(new HttpGet(descriptor.toString()), null));
        if (listener != null)
            listener.deviceLoading(remote.getDetails().getFriendlyName());
        List<LocalService> services = new ArrayList<>();
        for (RemoteService undescribed : remote.getServices()) {
            RemoteService service = upnpService.getConfiguration().getServiceDescriptorBinderUDA10().describe(undescribed,
                    send(new HttpGet(remote.normalizeURI(undescribed.getDescriptorURI()).toString()), null));
            URL control = remote.normalizeURI(undescribed.getControlURI());
            Map<Action, ActionExecutor> actions = new LinkedHashMap<>();
            for (Action<RemoteService> action : service.getActions()) {
                List<ActionArgument> arguments = new ArrayList<>();
                for (ActionArgument<RemoteService> a : action.getArguments())
                    arguments.add(new ActionArgument(a.getName(), a.getAliases(), a.getRelatedStateVariableName(), a.getDirection(), a.isReturnValue()));
                actions.put(new Action(action.getName(), arguments.toArray(new ActionArgument[0])), invocation -> forward(invocation, action, control));
            }
            Map<StateVariable, StateVariableAccessor> variables = new LinkedHashMap<>();
            for (StateVariable<RemoteService> v : service.getStateVariables())
                variables.put(new StateVariable(v.getName(), v.getTypeDetails(), v.getEventDetails()), new StateVariableAccessor() {
                    @Override
                    public Class<?> getReturnType() {
                        return String.class;
                    }

                    @Override
                    public Object read(Object serviceImpl) {
                        return null;
                    }
                });
            services.add(new LocalService(service.getServiceType(), service.getServiceId(), actions, variables, Collections.emptySet(), false));
        }
        return new ProxyLocalDevice(new ProxyDeviceIdentity(remote.getIdentity().getUdn(), endpoint), remote.getType(), remote.getDetails(),
                null, services.toArray(new LocalService[0]));
    }

    /** Runs a proxy device's action on the remote device, with its inputs, and takes back its outputs or failure. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void forward(ActionInvocation<LocalService> invocation, Action<RemoteService> action, URL control) {
        ActionInvocation<RemoteService> remote = new ActionInvocation<>(action);
        try {
            for (ActionArgumentValue<LocalService> in : invocation.getInput())
                remote.setInput(new ActionArgumentValue(action.getInputArgument(in.getArgument().getName()), in.getValue()));
            OutgoingActionRequestMessage request = new OutgoingActionRequestMessage(remote, control);
            SOAPActionProcessor soap = upnpService.getConfiguration().getSoapActionProcessor();
            soap.writeBody(request, remote);
            HttpPost post = new HttpPost(control.toString());
            for (Map.Entry<String, List<String>> h : request.getHeaders().entrySet())
                post.setHeader(h.getKey(), h.getValue().get(0));
            post.setEntity(new StringEntity(request.getBodyString(), StandardCharsets.UTF_8));
            int[] status = new int[1];
            String body = send(post, status);
            soap.readBody(new IncomingActionResponseMessage(new StreamResponseMessage(new UpnpResponse(status[0], ""), body)), remote);
        } catch (Exception e) {
            invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "remote action failed: " + e, e));
            return;
        }
        if (remote.getFailure() != null) {
            invocation.setFailure(remote.getFailure());
            return;
        }
        for (ActionArgumentValue<RemoteService> out : remote.getOutput())
            invocation.setOutput(new ActionArgumentValue(invocation.getAction().getOutputArgument(out.getArgument().getName()), out.getValue()));
    }

    /** Removes the link and the devices that came through it; a null link does nothing. */
    public void deregisterAndDelete(EndpointResource resource) {
        if (resource == null) {
            return;
        }
        Endpoint endpoint = resource.getEndpoint();
        links.remove(endpoint.getId());
        List<LocalDevice> proxies = new ArrayList<>();
        for (LocalDevice device : upnpService.getRegistry().getLocalDevices()) {
            if (device instanceof ProxyLocalDevice
                    && ((ProxyLocalDevice) device).getIdentity().getEndpoint() == endpoint) {
                proxies.add(device);
            }
        }
        for (LocalDevice device : proxies) {
            upnpService.getRegistry().removeDevice(device);
        }
        log.info("removed link to " + endpoint.getCallback());
    }
}
