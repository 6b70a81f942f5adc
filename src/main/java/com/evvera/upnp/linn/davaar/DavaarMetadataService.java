/*
 * Maps track-list, seek and load requests onto the ReadList, SeekSecondAbsolute and SetId actions
 * of the bound UPnP service. Each method builds its action from the controlPoint and service
 * fields of the base class and blocks until the device replies, so failures reach the caller as
 * ActionException.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.TransportService;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.List;

import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;
import org.jupnp.model.meta.Service;

public class DavaarMetadataService extends TransportService {

    public DavaarMetadataService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS linnDs) {
        super(controlPoint, service, linnDs);
    }

    @Override
    public List<DIDLItem> fetchItems(ArrayList<Long> ids) throws org.jupnp.model.action.ActionException {
        StringBuilder buf = new StringBuilder(256);
        int i = 0;
        for (Long id : ids) {
            buf.append(id);
            if (i != ids.size() - 1)
                buf.append(" ");
            i++;
        }
        SingleOutputAction ra = new SingleOutputAction(controlPoint, service, "ReadList");
        ra.addArgument("IdList", buf.toString());
        // The timeout is set before getReturnValue on the next line starts the request, giving the
        // reply up to 30000 ms.
        ra.setTimeoutMs(30000);

        String resultStr = (String) ra.getReturnValue();

        TrackList didl;

        // Any parse failure is logged with the raw reply and rethrown as org.jupnp.model.action.ActionException with code -1,
        // so callers only have to handle one exception type.
        try {
            didl = new ChannelList(resultStr);
        } catch (Exception e) {
            logger.warning("could not deserialize metadata list: " + resultStr);
            throw new org.jupnp.model.action.ActionException(-1, "could not deserialize metadata list");
        }

        return didl.getItems();
    }

    @Override
    public void seekTo(long second) throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SeekSecondAbsolute");
        // The position goes out as a decimal string of whole seconds, so 90 is sent as "90".
        action.addArgument("Value", second + "");
        action.awaitResult();
    }

    @Override
    public void loadTrack(long id, String resourceURI) throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetId");
        // SetId needs both the track id and its resource URI in the same call.
        action.addArgument("Value", id + "");
        action.addArgument("Uri", resourceURI);
        action.awaitResult();

    }
}
