package com.evvera.upnp.linn.cara;

import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.VolumeService2;

import s.c.a.i.q.c;
import s.c.a.i.t.o_2;

public class DsVolumeService extends VolumeService2 {

    public DsVolumeService(s.c.a.h.b controlPoint, o_2 service, LinnDS mediaPlayer) {
        super(controlPoint, service, mediaPlayer);
    }

    @Override
    public void setMute(boolean mute) throws c {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetMute");
        action.addArgument("aMute", mute);
        action.awaitResult();
    }

    @Override
    public void setVolume(long volume) throws c {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetVolume");
        action.addArgument("aVolume", "" + volume);
        action.awaitResult();
    }
}
