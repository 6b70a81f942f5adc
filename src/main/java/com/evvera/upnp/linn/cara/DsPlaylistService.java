/*
 * Drives the playlist service of a Linn DS renderer. Track list edits and reads (Delete, Insert,
 * ReadList) and the repeat and shuffle flags are sent as actions on this service. Play, pause,
 * stop, seek and next or previous are forwarded to the companion DsService. That service also
 * supplies the transport state and the last track id seen in its events.
 */
package com.evvera.upnp.linn.cara;

import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.davaar.TrackList;
import com.evvera.upnp.linn.service.AbstractPlaylistService;
import com.evvera.upnp.linn.service.LinnService;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.List;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DsPlaylistService extends AbstractPlaylistService {

    /**
     * Receives every transport command and state query made by this class.
     */
    DsService dsService;
    public DsPlaylistService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service,
                               DsService dsService, LinnDS linnDS,
                               AbstractRenderer.ItemResolver itemResolver) {

        super(controlPoint, service, linnDS, itemResolver);
        this.dsService = dsService;
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        return new PlaylistCallback(service, controlPoint);
    }

    @Override
    public void deleteItem(long id) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Delete");
        action.addArgument("aId", "" + id);
        action.awaitResult();
    }

    @Override
    public DsService.State getTrackInfo() throws ActionException {
        return dsService.getState();
    }

    @Override
    public Long getCurrentTrackId() {
        return dsService.getLastTrackId();
    }

    @Override
    public void pause() throws ActionException {
        dsService.pause();
    }


    @Override
    public void playItem(DIDLItem item, String subtitleUrl, boolean clear) throws ActionException {

        // A new track is sought and started when clear is set or the queue is not paused;
        // otherwise the paused track resumes in place. For example, with state Paused and clear
        // false, a plain Play is sent and the item argument is ignored.
        if (clear || playlist.getState() != Player.TransportState2.Paused) {
            dsService.playTrack(item);
        } else {
            dsService.resume();
        }
    }

    @Override
    public void playNext() throws ActionException {
        dsService.playNext();
    }

    @Override
    public void playPrev() throws ActionException {
        dsService.playPrev();
    }

    @Override
    public long insertItem(long afterId, String uri, String metadata) throws ActionException {

        SingleOutputAction<Long> action = new SingleOutputAction<>(
                controlPoint, service,
                "Insert");

        action.addArgument("aAfterId", "" + afterId);
        action.addArgument("aUri", uri);
        action.addArgument("aMetaData", metadata);

        // The result is the id the renderer assigned to the inserted track.
        return action.getReturnValue();
    }

    @Override
    public List<DIDLItem> fetchItems(List<Long> ids) throws ActionException {
        // Builds a comma-separated id list with no trailing comma: the counter check skips the
        // separator after the last id, so ids 3, 7 and 9 become "3,7,9".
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

        // Any parse failure, whatever its type, is logged with the raw reply and turned into an
        // ActionException with code -1, so callers only handle ActionException.
        try {
            items = new MetadataList(metadata);
        } catch (Exception e) {
            LinnService.logger.warning("could not deserialize metadata list: " + metadata);
            throw new ActionException(-1, "could not deserialize metadata list");
        }
        return items.getItems();
    }

    @Override
    public void seek(long second) throws ActionException {
        dsService.seek(second);
    }

    @Override
    public void setRepeat(boolean repeat) throws ActionException {
        sendSetRepeat(repeat);
    }

    @Override
    public void setShuffle(boolean shuffle) throws ActionException {
        sendSetShuffle(shuffle);
    }

    @Override
    public void stop() throws ActionException {
        dsService.stop();
    }

    public void sendSetRepeat(boolean repeat) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetRepeat");
        action.addArgument("aRepeat", repeat);
        action.awaitResult();
    }

    public void sendSetShuffle(boolean shuffle) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetShuffle");
        action.addArgument("aShuffle", shuffle);
        action.awaitResult();
    }
}
