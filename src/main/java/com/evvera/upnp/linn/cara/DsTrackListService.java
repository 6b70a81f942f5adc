/*
 * Implements the transport service over a Linn DS track list. A track is loaded by binding a URI
 * to a track id with SetId, and seeking goes to an absolute second. Metadata for a set of ids is
 * read in one ReadList call and parsed as a MetadataList.
 */
package com.evvera.upnp.linn.cara;

import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.davaar.TrackList;
import com.evvera.upnp.linn.service.TransportService;
import com.evvera.upnp.linn.service.LinnService;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DsTrackListService extends TransportService {

    public DsTrackListService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS mediaPlayer) {
        super(controlPoint, service, mediaPlayer);
    }

    @Override
    public List<DIDLItem> fetchItems(ArrayList<Long> ids) throws ActionException {
        // Ids are joined with commas and no trailing separator, so [12, 40] becomes "12,40".
        StringBuilder idListSerialized = new StringBuilder(256);
        int counter = 0;
        for (Long id : ids) {
            idListSerialized.append(id.longValue());
            if (counter != ids.size() -1)
                idListSerialized.append(",");
            counter++;

        }

        SingleOutputAction<String> action = new SingleOutputAction<>(
                controlPoint, service,
                "ReadList");

        action.addArgument("aIdList", idListSerialized.toString());
        action.setTimeoutMs(30000);

        String metadata = action.getReturnValue();
        TrackList items;

        // A parse failure of any kind is logged with the raw reply and rethrown as an
        // ActionException with code -1, so callers deal with one exception type.
        try {
            items = new MetadataList(metadata);
        } catch (Exception e) {
            LinnService.logger.warning("could not deserialize metadata list: " + metadata);
            throw new ActionException(-1, "could not deserialize metadata list");
        }
        return items.getItems();
    }

    @Override
    public void seekTo(long second) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SeekSecondAbsolute");
        action.addArgument("aSecond", "" + second);
        action.awaitResult();
    }

    @Override
    public void loadTrack(long id, String url) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetId");
        // The id is sent as a decimal string together with the URI in the same action.
        action.addArgument("aId", "" + id);
        action.addArgument("aUri", url);
        action.awaitResult();
    }
}
