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

import s.c.a.i.s.i_2;
import s.c.a.i.t.o_2;
import s.c.a.i.x.h0;

/**
 * Transport side of a Linn DS. Its local queue is rebuilt from the device's id array on each
 * change.
 */
public abstract class TransportService extends LinnService implements Player {
    PlayQueue playlist = new PlayQueue();

    public TransportService(s.c.a.h.b controlPoint, o_2 service, LinnDS ds) {
        super(controlPoint, service, ds);
    }

    @Override
    protected s.c.a.h.d createCallback()

    {
        return new ServiceSubscription(service, controlPoint) {
            // -1 and "" make the first event always select the track and apply the state.
            private long lastId = - 1;
            private String transportState = "";
            byte lastIdArray[];

            @Override
            protected void onFailure(s.c.a.i.r.b invocation, i_2 operation, Exception defaultException, String defaultMsg) {
                logger.warning(defaultMsg);
                // Reset so that the next event reapplies the transport state.
                transportState = "";
            }

            @Override
            public void updateState(Map<String, s.c.a.i.w.d> values) {
                // Does nothing unless all three variables are present.
                if (! hasVariables(values, "IdArray", "TransportState", "Id"))
                    return;
                byte[] idArray = (byte[]) values.get("IdArray").b();
                if (idArray != null && ! idArray.equals(lastIdArray)) {
                    ArrayList<Long> ids = IdArray.parseIds(idArray);
                    try {
                        // A fetch failure leaves the previous items in place, but the array is
                        // still recorded as seen.
                        playlist.setItems(fetchItems(ids));
                    } catch (Exception ex) {
                        logger.warning("readListAction: " + ex);
                    }

                    lastIdArray = idArray;
                }
                String transportState = (String) values.get("TransportState").b();
                if (! transportState.equals(this.transportState)) {
                    this.transportState = transportState;
                    playlist.setState(LinnDS.parseTransportState(transportState));
                }
                long id = ((h0) values.get("Id").b()).c();
                if (id != lastId) {
                    lastId = id;
                    playlist.selectByTrackId(id);
                }
            }
        };
    }

    public void sendPlay() throws s.c.a.i.q.c {
        UpnpAction action = new UpnpAction(controlPoint, service, "Play");
        action.awaitResult();
    }

    public void sendPause() throws s.c.a.i.q.c {
        UpnpAction action = new UpnpAction(controlPoint, service, "Pause");
        action.awaitResult();
    }

    public void sendStop() throws s.c.a.i.q.c {
        UpnpAction action = new UpnpAction(controlPoint, service, "Stop");
        action.awaitResult();
    }
    
	public abstract List<DIDLItem> fetchItems(ArrayList<Long> ids) throws s.c.a.i.q.c;

    public abstract void loadTrack(long id, String uri) throws s.c.a.i.q.c;

    public abstract void seekTo(long position) throws s.c.a.i.q.c;

    @Override
    public void playNext() throws s.c.a.i.q.c {
        DIDLItem item = playlist.nextItem();
        // At the end of the queue, nothing is sent.
        if (item == null) {
            return;
        }
        playItem(item, null, true);
    }

    @Override
    public void playPrev() throws s.c.a.i.q.c {
        DIDLItem item = playlist.previousItem();
        // At the start of the queue, nothing is sent.
        if (item == null) {
            return;
        }
        playItem(item, null, true);
    }

    @Override
    public void stop() throws s.c.a.i.q.c {
        sendStop();
    }

    @Override
    public void pause() throws s.c.a.i.q.c {
        sendPause();
    }

    @Override
    public void playItem(DIDLItem item, String metadata, boolean isLocalFile) throws s.c.a.i.q.c {
        // Loads the track by its id and first URI, then starts playback. metadata and isLocalFile
        // are not used.
        loadTrack(item.getTrackId(), item.getFirstURI());
        sendPlay();
    }

    @Override
    public void seek(long position) throws s.c.a.i.q.c {
        seekTo(position);
    }

    @Override
    public String getPlayURL() {
        return null;
    }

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
