/*
 * Reads only the session id, player state, position, volume and mute flag from the status JSON, so
 * fields such as the idle reason and playback rate that Play services' MediaStatus reports are
 * dropped.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

/** Stand-in for Play services' MediaStatus: one media session's status as the receiver reports it. */
public class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_LOADING = 5;
    static final String[] PLAYER_STATES = {"UNKNOWN", "IDLE", "PLAYING", "PAUSED", "BUFFERING", "LOADING"};

    final long mediaSessionId;
    final int playerState;
    final long streamPosition;
    final double volume;
    final boolean muted;
    final MediaInfo mediaInfo;

    MediaStatus(JSONObject json, MediaInfo mediaInfo) {
        mediaSessionId = json.optLong("mediaSessionId");
        playerState = Math.max(0, java.util.Arrays.asList(PLAYER_STATES).indexOf(json.optString("playerState")));
        streamPosition = (long) (json.optDouble("currentTime", 0) * 1000);
        JSONObject v = json.optJSONObject("volume");
        volume = v == null ? 1 : v.optDouble("level", 1);
        muted = v != null && v.optBoolean("muted");
        this.mediaInfo = mediaInfo;
    }

    public long getMediaSessionId() { return mediaSessionId; }
    public int getPlayerState() { return playerState; }
    /** In milliseconds. */
    public long getStreamPosition() { return streamPosition; }
    public double getStreamVolume() { return volume; }
    public boolean isMute() { return muted; }
    public MediaInfo getMediaInfo() { return mediaInfo; }
}
