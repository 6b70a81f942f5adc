/*
 * Drives the device's transport service and mirrors its queue locally. The subscription callback
 * reads IdArray, TransportState and Id events, replaces the local item list when the id array
 * changes, maps the transport state onto the queue and selects the playing track. Playback
 * commands go straight to the device. playItem loads a track by id and its first URI and then
 * sends Play; playNext and playPrev use the local queue to choose that track.
 */
package com.evvera.upnp.linn.service;

import app.upnp.dlna.action.UpnpAction;
import app.album.PlayQueue;
import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class TransportService extends LinnService implements Player {
    PlayQueue playlist = new PlayQueue();

    public TransportService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS ds) {
        super(controlPoint, service, ds);
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback()

    {
        // lastId starts at -1 and transportState at an empty string, so the first event always
        // selects a track and applies a state.
        return new ServiceSubscription(service, controlPoint) {
            private long lastId = - 1;
            private String transportState = "";
            byte lastIdArray[];

            @Override
            protected void failed(org.jupnp.model.gena.GENASubscription invocation, UpnpResponse operation, Exception defaultException, String defaultMsg) {
                // Clearing the stored state forces the next event to reapply the transport state.
                LinnService.logger.warning(defaultMsg);
                transportState = "";
            }

            @Override
            public void updateState(Map<String, org.jupnp.model.state.StateVariableValue> values) {
                // Events missing any one of the three variables are ignored.
                if (! hasVariables(values, "IdArray", "TransportState", "Id"))
                    return;
                byte[] idArray = (byte[]) values.get("IdArray").getValue();
                if (idArray != null && ! idArray.equals(lastIdArray)) {
                    ArrayList<Long> ids = IdArray.parseIds(idArray);
                    // A failed fetch is logged and the previous items stay in the queue, but
                    // lastIdArray is still updated below.
                    try {
                        playlist.setItems(fetchItems(ids));
                    } catch (Exception ex) {
                        LinnService.logger.warning("readListAction: " + ex);
                    }

                    lastIdArray = idArray;
                }
                String transportState = (String) values.get("TransportState").getValue();
                // The state is parsed and applied only when its text changes.
                if (! transportState.equals(this.transportState)) {
                    this.transportState = transportState;
                    playlist.setState(LinnDS.parseTransportState(transportState));
                }
                long id = ((UnsignedIntegerFourBytes) values.get("Id").getValue()).getValue();
                if (id != lastId) {
                    lastId = id;
                    playlist.selectByTrackId(id);
                }
            }
        };
    }

    public void sendPlay() throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Play");
        action.awaitResult();
    }

    public void sendPause() throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Pause");
        action.awaitResult();
    }

    public void sendStop() throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Stop");
        action.awaitResult();
    }
    
	public abstract List<DIDLItem> fetchItems(ArrayList<Long> ids) throws org.jupnp.model.action.ActionException;

    public abstract void loadTrack(long id, String uri) throws org.jupnp.model.action.ActionException;

    public abstract void seekTo(long position) throws org.jupnp.model.action.ActionException;

    @Override
    public void playNext() throws org.jupnp.model.action.ActionException {
        // When the queue reports no next item, nothing is sent.
        DIDLItem item = playlist.nextItem();
        if (item == null) {
            return;
        }
        playItem(item, null, true);
    }

    @Override
    public void playPrev() throws org.jupnp.model.action.ActionException {
        // When the queue reports no previous item, nothing is sent.
        DIDLItem item = playlist.previousItem();
        if (item == null) {
            return;
        }
        playItem(item, null, true);
    }

    @Override
    public void stop() throws org.jupnp.model.action.ActionException {
        sendStop();
    }

    @Override
    public void pause() throws org.jupnp.model.action.ActionException {
        sendPause();
    }

    @Override
    public void playItem(DIDLItem item, String metadata, boolean isLocalFile) throws org.jupnp.model.action.ActionException {
        loadTrack(item.getTrackId(), item.getFirstURI());
        sendPlay();
    }

    @Override
    public void seek(long position) throws org.jupnp.model.action.ActionException {
        seekTo(position);
    }

    @Override
    public String getPlayURL() {
        return null;
    }

    /**
     * Ignores its argument, so getPlaylist always returns the queue built by the subscription.
     */
    @Override
    public void setPlaylist(PlayQueue playlist) {
    }

    @Override
    public void setShuffle(boolean shuffle) {
    }

    @Override
    public void setRepeat(boolean repeat) {
    }

    @Override
    public PlayQueue getPlaylist() {
        return playlist;
    }

    @Override
    public void setNextPlayItem(DIDLItem item, String metadata) {

    }
}
