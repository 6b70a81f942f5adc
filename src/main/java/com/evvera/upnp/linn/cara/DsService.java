/*
 * Controls and watches the transport of a Linn DS renderer. Each command is a single UPnP action,
 * except playing an item, which seeks to its track id and then sends Play. Next and previous seek
 * by a relative track offset, and seek goes to an absolute second. The event callback keeps the
 * shared PlayQueue in step with the renderer's transport state and current track id. Once details
 * are enabled, it also reports the playing track's format to the listener as an
 * InfoService.Details.
 */
package com.evvera.upnp.linn.cara;

import app.album.PlayQueue;
import app.upnp.dlna.action.ReflectiveOutputAction;
import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.LinnService;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.Map;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class DsService extends LinnService {

    /**
     * Holds the reply of the State action; fieldNames lists its public fields in declaration
     * order.
     */
    public static class State {
        public String transportState;
        public long duration;
        public long bitrate;
        public boolean lossless;
            public long bitdepth;
        public long samplerate;
        public String codec;
        public long trackId;

        public final static String[] fieldNames =
                {"transportState", "duration", "bitrate", "lossless", "bitdepth", "samplerate", "codec", "trackId",};
    }

    private Long lastTrackId = null; // null until the first TrackId event
    /**
     * Starts off, so format variables in events are ignored until setDetailsEnabled(true) is
     * called.
     */
    private boolean detailsEnabled = false;

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        return new ServiceSubscription(service, controlPoint) {
            // One Details object is reused for every event, so the listener receives the same
            // instance each time, with its fields overwritten.
            private InfoService.Details details = new InfoService.Details();
            private String lastTransportState = "";

            @Override
            public void updateState(Map<String, org.jupnp.model.state.StateVariableValue> stateVariables) {
                // The queue is reached through the listener cast to LinnDS, so the listener must
                // be a LinnDS whose playlist service is set up before events arrive.
                PlayQueue playlist = ((LinnDS) DsService.this.listener).getPlaylistService().getPlaylist();

                if (stateVariables.containsKey("TransportState")) {
                    String transportState = (String) stateVariables.get("TransportState").getValue();
                    // The queue state is updated only when the reported string differs from the
                    // previous event's, so a repeated TransportState value causes no setState
                    // call.
                    if (!transportState.equals(lastTransportState)) {
                        playlist.setState(LinnDS.parseTransportState(transportState));
                    }
                    lastTransportState = transportState;
                }

                if (stateVariables.containsKey("TrackId")) {
                    UnsignedIntegerFourBytes trackIdVar = (UnsignedIntegerFourBytes) stateVariables.get("TrackId").getValue();
                    long trackId = trackIdVar.getValue();

                    // select the new track in the playlist when the id changes
                    if (lastTrackId != null && trackId != lastTrackId && trackId != -1)
                        playlist.selectByTrackId(trackId);

                    // The id is stored even when nothing was selected. The first event therefore
                    // only primes the comparison, and each later event is compared with the most
                    // recent id.
                    lastTrackId = trackId;
                }

                // Transport state and track id are tracked on every event; the format part below
                // runs only when details are enabled.
                if(!detailsEnabled)
                    return;

                // All six format variables must be present in the same event, otherwise nothing is
                // reported.
                if (!hasVariables(stateVariables, "TrackDuration", "TrackBitRate", "TrackBitDepth",
                        "TrackSampleRate", "TrackLossless", "TrackCodecName"))
                    return;

                details.duration = ((UnsignedIntegerFourBytes) stateVariables.get("TrackDuration").getValue()).getValue();
                details.bitrate = ((UnsignedIntegerFourBytes) stateVariables.get("TrackBitRate").getValue()).getValue();
                details.bitdepth = ((UnsignedIntegerFourBytes) stateVariables.get("TrackBitDepth").getValue()).getValue();
                details.samplerate = ((UnsignedIntegerFourBytes) stateVariables.get("TrackSampleRate").getValue()).getValue();
                details.lossless = (Boolean) stateVariables.get("TrackLossless").getValue();
                details.codec = (String) stateVariables.get("TrackCodecName").getValue();

                // A missing codec name becomes empty, so the MP3 comparison below cannot throw.
                if (details.codec == null)
                    details.codec = "";
                // Integer division by 1000: 1411200 becomes 1411, and 320500 becomes 320.
                details.bitrate /= 1000;

                // MP3 reports get a bit depth of 16, whatever the renderer sent.
                if(details.codec.equals("MP3")) {
                    details.bitdepth = 16;
                }
                DsService.this.listener.onPlayingItemDetailsChange(details);

            }
        };
    }

    public DsService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS pushRenderer) {
        super(controlPoint, service, pushRenderer);
        this.listener = pushRenderer;
    }

    public State getState() throws ActionException {
        ReflectiveOutputAction<State> action = new ReflectiveOutputAction<>(
                controlPoint,
                service,
                "State",
                State.class);

        return action.getReturnValue();
    }

    public Long getLastTrackId() {
        return lastTrackId;
    }

    public void sendPause() throws ActionException {
        new UpnpAction(controlPoint, service, "Pause").awaitResult();
    }

    public void resume() throws ActionException {
        sendPlay();

    }
    public void sendPlay() throws ActionException {
        new UpnpAction(controlPoint, service, "Play").awaitResult();
    }

    /**
     * Order matters: the track is selected first, so that Play starts this item rather than the
     * current one.
     */
    public void playTrack(DIDLItem item) throws ActionException {
        seekTrackId(item.getTrackId());
        sendPlay();
    }

    public void pause() throws ActionException {
        sendPause();
    }

    /**
     * Relative offsets are signed: +1 for next, -1 for previous.
     */
    public void playNext() throws ActionException {
        seekTrackRelative(1);
    }

    public void playPrev() throws ActionException {
        seekTrackRelative(-1);
    }

    public void seekSecondAbsolute(long second) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SeekSecondAbsolute");
        action.addArgument("aSecond", "" + second);
        action.awaitResult();
    }

    public void seekTrackId(long id) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SeekTrackId");
        action.addArgument("aTrackId", "" + id);
        action.awaitResult();
    }

    public void seekTrackRelative(int index) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SeekTrackRelative");
        action.addArgument("aTrack", index);
        action.awaitResult();
    }

    public void seek(long second) throws ActionException {
        seekSecondAbsolute(second);
    }

    public void stop() throws ActionException {
        sendStop();
    }

    public void sendStop() throws ActionException {
        new UpnpAction(controlPoint, service, "Stop").awaitResult();
    }

    public void setDetailsEnabled(boolean detailsEnabled) {
        this.detailsEnabled = detailsEnabled;
    }
}
