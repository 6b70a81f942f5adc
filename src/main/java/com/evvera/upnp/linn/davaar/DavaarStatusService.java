/*
 * Subscribes to a service that reports Status and Metadata and keeps three values from it: whether
 * Status is "Enabled", the raw metadata, and the URI of the first resource in that metadata. After
 * an accepted event the Callback2 listener is told, unless the metadata could not be parsed or has
 * no resources.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.OpenHomeSender;
import com.evvera.upnp.linn.service.LinnService;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.Map;

import org.jupnp.model.meta.Service;

public class DavaarStatusService extends LinnService {

    private OpenHomeSender.Callback2 listener2;
    private String metadata;
    private String resourceUri;
    private boolean enabled2 = false;

    public DavaarStatusService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, OpenHomeSender.Callback2 listener2) {
        super(controlPoint, service, null);
        this.listener2 = listener2;
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        return new ServiceSubscription(service, controlPoint) {
            @Override
            protected void updateState(Map<String, org.jupnp.model.state.StateVariableValue> varsMap) {
                if (!hasVariables(varsMap, "Metadata", "Status"))
                    return;
                String Status = (String) varsMap.get("Status").getValue();

                // Only the exact string "Enabled" counts; any other value, or null, gives false.
                enabled2 = "Enabled".equals(Status);

                // Cleared first so no URI from an earlier event survives one whose metadata is
                // null, bad or has no resources. When an early return below skips the listener,
                // enabled2 and metadata already hold the new values.
                resourceUri = null;
                metadata = (String) varsMap.get("Metadata").getValue();
                if (metadata != null) {
                    try {
                        DIDLItem item = DIDLItem.fromDIDL(metadata);
                        if (item.getResources().isEmpty())
                            return;
                        resourceUri = item.getResources().get(0).getURI();
                    } catch (Exception e) {
                        LinnService.logger.warning("cannot make DIDL Item from: " + metadata);
                        return;
                    }
                }

                // The constructor accepts any listener, including null, so it is checked here.
                if (listener2 != null)
                    listener2.onComplete();
            }
        };
    }

    public String getMetadata() {
        return metadata;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public boolean isEnabled2() {
        return enabled2;
    }

}
