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

import s.c.a.i.q.c;
import s.c.a.i.t.o_2;
import s.c.a.i.x.h0;

public class DsService extends LinnService {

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
    private boolean detailsEnabled = false;

    @Override
    protected s.c.a.h.d createCallback() {
        return new ServiceSubscription(service, controlPoint) {
            private InfoService.Details details = new InfoService.Details();
            private String lastTransportState = "";

            @Override
            public void updateState(Map<String, s.c.a.i.w.d> stateVariables) {
                PlayQueue playlist = ((LinnDS) DsService.this.listener).getPlaylistService().getPlaylist();

                if (stateVariables.containsKey("TransportState")) {
                    String transportState = (String) stateVariables.get("TransportState").b();
                    if (!transportState.equals(lastTransportState)) {
                        playlist.setState(LinnDS.parseTransportState(transportState));
                    }
                    lastTransportState = transportState;
                }

                if (stateVariables.containsKey("TrackId")) {
                    h0 trackIdVar = (h0) stateVariables.get("TrackId").b();
                    long trackId = trackIdVar.c();

                    // select the new track in the playlist when the id changes
                    if (lastTrackId != null && trackId != lastTrackId && trackId != -1)
                        playlist.selectByTrackId(trackId);

                    lastTrackId = trackId;
                }

                if(!detailsEnabled)
                    return;

                if (!hasVariables(stateVariables, "TrackDuration", "TrackBitRate", "TrackBitDepth",
                        "TrackSampleRate", "TrackLossless", "TrackCodecName"))
                    return;

                details.duration = ((h0) stateVariables.get("TrackDuration").b()).c();
                details.bitrate = ((h0) stateVariables.get("TrackBitRate").b()).c();
                details.bitdepth = ((h0) stateVariables.get("TrackBitDepth").b()).c();
                details.samplerate = ((h0) stateVariables.get("TrackSampleRate").b()).c();
                details.lossless = (Boolean) stateVariables.get("TrackLossless").b();
                details.codec = (String) stateVariables.get("TrackCodecName").b();

                if (details.codec == null)
                    details.codec = "";
                details.bitrate /= 1000;

                if(details.codec.equals("MP3")) {
                    details.bitdepth = 16;
                }
                DsService.this.listener.onPlayingItemDetailsChange(details);

            }
        };
    }

    public DsService(s.c.a.h.b controlPoint, o_2 service, LinnDS pushRenderer) {
        super(controlPoint, service, pushRenderer);
        this.listener = pushRenderer;
    }

    public State getState() throws c {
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

    public void sendPause() throws c {
        new UpnpAction(controlPoint, service, "Pause").awaitResult();
    }

    public void resume() throws c {
        sendPlay();

    }
    public void sendPlay() throws c {
        new UpnpAction(controlPoint, service, "Play").awaitResult();
    }

    public void playTrack(DIDLItem item) throws c {
        seekTrackId(item.getTrackId());
        sendPlay();
    }

    public void pause() throws c {
        sendPause();
    }

    public void playNext() throws c {
        seekTrackRelative(1);
    }

    public void playPrev() throws c {
        seekTrackRelative(-1);
    }

    public void seekSecondAbsolute(long second) throws c {
        UpnpAction action = new UpnpAction(controlPoint, service, "SeekSecondAbsolute");
        action.addArgument("aSecond", "" + second);
        action.awaitResult();
    }

    public void seekTrackId(long id) throws c {
        UpnpAction action = new UpnpAction(controlPoint, service, "SeekTrackId");
        action.addArgument("aTrackId", "" + id);
        action.awaitResult();
    }

    public void seekTrackRelative(int index) throws c {
        UpnpAction action = new UpnpAction(controlPoint, service, "SeekTrackRelative");
        action.addArgument("aTrack", index);
        action.awaitResult();
    }

    public void seek(long second) throws c {
        seekSecondAbsolute(second);
    }

    public void stop() throws c {
        sendStop();
    }

    public void sendStop() throws c {
        new UpnpAction(controlPoint, service, "Stop").awaitResult();
    }

    public void setDetailsEnabled(boolean detailsEnabled) {
        this.detailsEnabled = detailsEnabled;
    }
}
