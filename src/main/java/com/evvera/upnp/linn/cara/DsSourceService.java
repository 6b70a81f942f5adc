package com.evvera.upnp.linn.cara;

import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.SourceService;

import s.c.a.i.q.c;
import s.c.a.i.t.o_2;

public class DsSourceService extends SourceService {

    public DsSourceService(s.c.a.h.b controlPoint, o_2 service, LinnDS mediaPlayer) {
        super(controlPoint, service, mediaPlayer);
    }

    @Override
    public void loadSources() throws c {
        super.loadSources();

        productKind = getName();
        productLabel = getRoom();
        sourceName = getType();
    }

    @Override
    public void selectSourceIndex(long index) throws c {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetSourceIndex");
        action.addArgument("aSourceIndex", "" + index);
        action.awaitResult();
    }

    @Override
    public void setStandby(boolean standby) throws c {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetStandby");
        action.addArgument("aStandby", standby);
        action.awaitResult();
    }

    public String getName() throws c {
        SingleOutputAction<String> action = new SingleOutputAction<>(
                controlPoint, service,
                "Name");

        return action.getReturnValue();
    }

    public String getRoom() throws c {
        SingleOutputAction<String> action = new SingleOutputAction<>(
                controlPoint, service,
                "Room");

        return action.getReturnValue();
    }

    public String getType() throws c {
        SingleOutputAction<String> action = new SingleOutputAction<>(
                controlPoint, service,
                "Type");

        return action.getReturnValue();
    }
}
