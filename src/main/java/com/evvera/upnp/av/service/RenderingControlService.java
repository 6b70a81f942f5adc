/*
 * Reads and sets volume and mute through a UPnP RenderingControl service. While enabled, changes
 * arrive by LastChange events. Otherwise subscribe reads both values once, with no later updates.
 * Bose renderers get two volume workarounds: later Volume=0 events are ignored, and an initial
 * fetched 0 is replaced by the renderer's override value.
 */
package com.evvera.upnp.av.service;

import app.upnp.avrenderer.UPnPAVRenderer;
import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;

import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.service.LinnService;

import java.util.Locale;
import java.util.logging.Logger;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class RenderingControlService extends LinnService {
    private static final Logger logger = Logger.getLogger(RenderingControlService.class.getName());

    public RenderingControlService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, PlayerListener listener) {
        super(controlPoint, service, listener);
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        // The callback keeps the last reported volume and mute, so listeners hear only changes.
        return new LastChangeSubscriptionCallback(service, controlPoint) {
            private long lastVolume = -1;
            private Boolean lastMute = null;
            private boolean awaitingInitialVolume = true;

            @Override
            protected void onLastChangeError(String lastChangeStr, Exception e, String source) {
            }

            @Override
            protected void onActionFailed(org.jupnp.model.gena.RemoteGENASubscription invocation, String defaultMsg, Exception operation) {
                RenderingControlService.this.listener.onDIDLParseException(new BadXmlException(RenderingControlService.this.service.getDevice(), operation, "RenderingControlService event", defaultMsg));
            }

            @Override
            public void onValuesUpdated() {
                Long v = getLongValue("Volume");
                // Example for Bose: the events give 30, then 0, then 30. The 0 is ignored and
                // lastVolume stays 30, so the second 30 is not reported again. A first event of 0
                // is accepted because awaitingInitialVolume is still set.
                if(v!=null && v!=lastVolume) {
                    if(!awaitingInitialVolume && v==0 && ((UPnPAVRenderer)RenderingControlService.this.listener).isBose()) {
                        RenderingControlService.logger.warning("ignoring bogus Volume=0 from Bose renderer");
                    } else {
                        RenderingControlService.this.listener.onVolumeChange(v);
                        lastVolume = v;
                    }
                    awaitingInitialVolume = false;
                }

                Boolean m = getBooleanValue("Mute");
                // lastMute starts as null, so the first Mute value is always reported.
                if(m!=null && m!=lastMute) {
                    RenderingControlService.this.listener.onMuteChange(m);
                    lastMute = m;
                }
            }
        };
    }

    @Override
    public void subscribe() {
        // Without events, volume and mute are fetched once at subscribe time.
        if(enabled)
            super.subscribe();
        else {
            try {
                UPnPAVRenderer renderer = (UPnPAVRenderer) listener;
                long volume = fetchVolume();
                // Applies only while the renderer's volume is still -1 (not yet known) and the
                // Bose renderer answers 0.
                if(renderer.isBose() && volume == 0 && renderer.getVolume() == -1) {
                    volume = renderer.getVolumeOverride();
                    logger.info(String.format(Locale.ROOT, "workaround Bose volume bug: set initial volume to %d", volume));
                }
                listener.onVolumeChange(volume);
                listener.onMuteChange(fetchMute());
            }
            catch (ActionException e) {
                logger.warning("can't get initial state: "+e);
            }
        }
    }

    public boolean fetchMute() throws ActionException {
        SingleOutputAction<Boolean> action = new SingleOutputAction<Boolean>(controlPoint, service, "GetMute");
        action.addArgument("InstanceID", "0");
        action.addArgument("Channel", "Master");
        return action.getReturnValue();
    }

    public long fetchVolume() throws ActionException {
        SingleOutputAction<Long> action = new SingleOutputAction<Long>(controlPoint, service, "GetVolume");
        action.addArgument("InstanceID", "0");
        action.addArgument("Channel", "Master");
        return action.getReturnValue();
    }

    public void setMute(boolean mute) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetMute");
        action.addArgument("InstanceID", "0");
        action.addArgument("Channel", "Master");
        // Mute is sent as a boolean. setVolume sends the volume as a decimal string.
        action.addArgument("DesiredMute", mute);
        action.awaitResult();
    }

    public void setVolume(long volume) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetVolume");
        action.addArgument("InstanceID", "0");
        action.addArgument("Channel", "Master");
        action.addArgument("DesiredVolume", Long.toString(volume));
        action.awaitResult();
    }

}
