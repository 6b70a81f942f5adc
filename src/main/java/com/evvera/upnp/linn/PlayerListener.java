/*
 * Receives change notifications from a renderer. These cover position and duration, volume and
 * mute, audio, video and subtitle track lists with their selected indexes, repeat, shuffle and the
 * allowed transport actions. They also cover metadata and format details of the playing item, the
 * source, standby and credential status. MediaTrack describes one entry of those track lists, from
 * language and codec to resolution, frame rate, sample format and bitrate.
 */
package com.evvera.upnp.linn;

import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.List;

import org.jupnp.support.model.TransportAction;

public interface PlayerListener {
    public interface MediaTrack {
        boolean isAudio();
        boolean isVideo();
        String getTitle();
        String getLanguage();
        boolean isForced();
        String getCodecName();
        String getResolutionString();
        float getAvgFramerate();
        int getBitsPerSample();
        int getSamplerate();
        String getChannelLayout();
        int getVariantBitrate();
    }

    /**
     * Duration comes first, then position, both in whole seconds.
     */
    void onTimeChange(long durationSecs, long posSecs);
    void onVolumeChange(long volume);
    void onMuteChange(boolean mute);
    void onAudioTrackIndexChange(int index);
    void onAudioTrackListChange(List<MediaTrack> tracks);
    void onVideoTrackListChange(List<MediaTrack> tracks);
    void onSubtitleIndexChange(int index);
    void onSubtitleListChange(List<MediaTrack> tracks);
    void onRepeatChange(boolean repeat);
    void onShuffleChange(boolean shuffle);
    void onTransportActionsChange(TransportAction[] avail);
    void onDIDLParseException(BadXmlException e);
    void onPlayingItemMetatextChange(DIDLItem item);
    void onPlayingItemDetailsChange(InfoService.Details details);
    /**
     * Passes the Player that is now in charge of the new source together with it.
     */
    void onSourceChange(Source source, Player player);
    void onStandbyChange(boolean standby);
    void onCredentialStatusChanged(String credential, DavaarCredentialsService.Status status);
    void notifyLongOperation(int op, boolean enabled, Object data);
    int getFlags();
}
