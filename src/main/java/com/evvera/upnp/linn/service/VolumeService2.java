package com.evvera.upnp.linn.service;

import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;

import java.util.Map;

import s.c.a.i.s.i_2;
import s.c.a.i.t.o_2;
import s.c.a.i.x.h0;

/**
 * Volume and mute events of a Linn DS, plus stepwise volume actions.
 */
public abstract class VolumeService2 extends LinnService {
    public VolumeService2(s.c.a.h.b controlPoint, o_2 service, LinnDS ds) {
        super(controlPoint, service, ds);
    }

    @Override
    protected s.c.a.h.d createCallback() {
        return new ServiceSubscription(service, controlPoint) {
            // Starts at 0, so an initial volume of 0 is not reported.
            private long lastVolume = 0;
            private Boolean muteState = null;

            @Override
            protected void onFailure(s.c.a.i.r.b invocation, i_2 operation, Exception defaultException, String defaultMsg) {
                logger.warning(defaultMsg);
            }

            @Override
            public void updateState(Map<String, s.c.a.i.w.d> values) {
                if (values.containsKey("Volume")) {
                    long volume = ((h0) values.get("Volume").b()).c();
                    if (volume != lastVolume) {
                        listener.onVolumeChange(volume);
                    }
                    lastVolume = volume;
                }
                if (values.containsKey("Mute")) {
                    boolean mute = (Boolean) values.get("Mute").b();
                    // The first mute value is always reported. Later values are reported only when
                    // they change.
                    if (muteState == null || mute != muteState) {
                        listener.onMuteChange(mute);
                    }
                    muteState = mute;
                }
            }
        };
    }

    public abstract void setVolume(long vol) throws s.c.a.i.q.c;

    public abstract void setMute(boolean mute) throws s.c.a.i.q.c;

    public void volumeUp() throws s.c.a.i.q.c {
        UpnpAction action = new UpnpAction(controlPoint, service, "VolumeInc");
        action.awaitResult();
    }

    public void volumeDown() throws s.c.a.i.q.c {
        UpnpAction action = new UpnpAction(controlPoint, service, "VolumeDec");
        action.awaitResult();
    }

    /**
     * Replaces the listener that receives volume and mute events.
     */
    public void setRenderer(LinnDS renderer) {
        this.listener = renderer;
    }

}
