/*
 * Adapts the generic source service to a Linn DS renderer. Source switching and standby are sent
 * as SetSourceIndex and SetStandby actions. Loading sources also fetches the product name, room
 * and type through three single-output actions.
 */
package com.evvera.upnp.linn.cara;

import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.SourceService;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DsSourceService extends SourceService {

    public DsSourceService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS mediaPlayer) {
        super(controlPoint, service, mediaPlayer);
    }

    @Override
    public void loadSources() throws ActionException {
        // The base load runs first. The three fields are then overwritten from Name, Room and Type
        // in that order, so an ActionException from one of them skips the ones after it.
        super.loadSources();

        productKind = getName();
        productLabel = getRoom();
        sourceName = getType();
    }

    @Override
    public void selectSourceIndex(long index) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetSourceIndex");
        // The index is sent as its decimal string.
        action.addArgument("aSourceIndex", "" + index);
        action.awaitResult();
    }

    @Override
    public void setStandby(boolean standby) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetStandby");
        action.addArgument("aStandby", standby);
        action.awaitResult();
    }

    public String getName() throws ActionException {
        SingleOutputAction<String> action = new SingleOutputAction<>(
                controlPoint, service,
                "Name");

        return action.getReturnValue();
    }

    public String getRoom() throws ActionException {
        SingleOutputAction<String> action = new SingleOutputAction<>(
                controlPoint, service,
                "Room");

        return action.getReturnValue();
    }

    public String getType() throws ActionException {
        SingleOutputAction<String> action = new SingleOutputAction<>(
                controlPoint, service,
                "Type");

        return action.getReturnValue();
    }
}
