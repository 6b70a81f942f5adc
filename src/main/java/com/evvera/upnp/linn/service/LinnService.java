/*
 * Holds the control point, device service and listener shared by the Linn service wrappers, and
 * manages one GENA subscription per service. subscribe asks the subclass's createCallback for a
 * callback and hands it to the control point. unsubscribe ends that callback. Both do nothing
 * while the service is disabled.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.linn.PlayerListener;

import java.util.logging.Logger;

import org.jupnp.model.meta.Service;

// Base class for Linn DS services.

public abstract class LinnService {
    protected final static Logger logger = Logger.getLogger(LinnService.class.getName());
    protected org.jupnp.controlpoint.ControlPoint controlPoint;
    public Service service;
    /**
     * Non-null only while a subscription started by subscribe is running.
     */
    protected org.jupnp.controlpoint.SubscriptionCallback subscription = null;
    public PlayerListener listener;
    /**
     * Gates subscribe and unsubscribe; disabling while subscribed makes unsubscribe a no-op, so
     * the subscription is left running.
     */
    protected boolean enabled = true;

    abstract protected org.jupnp.controlpoint.SubscriptionCallback createCallback();

    public LinnService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, PlayerListener listener) {
        this.controlPoint = controlPoint;
        this.service = service;
        this.listener = listener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void subscribe() {
        if (!enabled)
            return;
        if (subscription == null) {
            subscription = createCallback();
            // A subclass may return null to mean it has no events; subscription then stays null
            // and the next subscribe asks again.
            if (subscription != null) {
                controlPoint.execute(subscription);
                logger.info(String.format("started subscription callback for service %s", service));
            }
        } else {
            logger.warning(String.format("subscription callback for service %s already started", service));
        }
    }

    public void unsubscribe() {
        if (!enabled)
            return;
        if (subscription != null) {
            subscription.end();
            subscription = null;
            logger.info(String.format("stopped subscription callback for service %s", service));
        } else {
            logger.warning(String.format("subscription callback for service %s already stopped or not subscribed to service", service));
        }
    }
}
