/*
 * Wraps the device's volume service: evented Volume and Mute values are forwarded to the listener,
 * and subclasses implement setVolume and setMute. volumeUp and volumeDown send the VolumeInc and
 * VolumeDec steps and wait for the reply. setRenderer replaces the listener that receives later
 * events.
 */
package com.evvera.upnp.linn.service;

import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;

import java.util.Map;

import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class VolumeService2 extends LinnService {
    public VolumeService2(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS ds) {
        super(controlPoint, service, ds);
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        return new ServiceSubscription(service, controlPoint) {
            // Starts at 0, so an initial volume of 0 is never reported; any other first value is.
            private long lastVolume = 0;
            // Starts null so the first Mute value always reaches the listener.
            private Boolean muteState = null;

            @Override
            protected void failed(org.jupnp.model.gena.GENASubscription invocation, UpnpResponse operation, Exception defaultException, String defaultMsg) {
                LinnService.logger.warning(defaultMsg);
            }

            @Override
            public void updateState(Map<String, org.jupnp.model.state.StateVariableValue> values) {
                // Volume and Mute are handled independently, so an event carrying only one of them
                // updates only that one.
                if (values.containsKey("Volume")) {
                    long volume = ((UnsignedIntegerFourBytes) values.get("Volume").getValue()).getValue();
                    if (volume != lastVolume) {
                        listener.onVolumeChange(volume);
                    }
                    lastVolume = volume;
                }
                if (values.containsKey("Mute")) {
                    boolean mute = (Boolean) values.get("Mute").getValue();
                    if (muteState == null || mute != muteState) {
                        listener.onMuteChange(mute);
                    }
                    muteState = mute;
                }
            }
        };
    }

    public abstract void setVolume(long vol) throws org.jupnp.model.action.ActionException;

    public abstract void setMute(boolean mute) throws org.jupnp.model.action.ActionException;

    public void volumeUp() throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "VolumeInc");
        action.awaitResult();
    }

    public void volumeDown() throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "VolumeDec");
        action.awaitResult();
    }

    /**
     * Later events from an active subscription go to the new renderer, because the callback reads
     * listener at call time.
     */
    public void setRenderer(LinnDS renderer) {
        this.listener = renderer;
    }

}
