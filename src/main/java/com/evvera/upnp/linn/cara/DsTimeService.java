package com.evvera.upnp.linn.cara;

import app.upnp.dlna.action.SingleOutputAction;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.LinnService;

import s.c.a.i.q.c;
import s.c.a.i.t.o_2;

public class DsTimeService extends LinnService {

    public DsTimeService(s.c.a.h.b controlPoint, o_2 service, LinnDS mediaPlayer) {
        super(controlPoint, service, mediaPlayer);
    }

    @Override
    protected s.c.a.h.d createCallback() {
        return null;
    }

    public long getSeconds() throws c {
        SingleOutputAction<Long> action = new SingleOutputAction<>(
                controlPoint, service,
                "Seconds");

        return action.getReturnValue();
    }
}
