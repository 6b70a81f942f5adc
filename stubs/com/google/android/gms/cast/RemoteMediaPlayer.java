/*
 * Declares only STATUS_SUCCEEDED and STATUS_FAILED of Play services' result codes, which also
 * include STATUS_CANCELED, STATUS_TIMED_OUT and STATUS_REPLACED.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Play services' RemoteMediaPlayer: the sender side of the Cast media namespace. Its
 * commands (load, play, pause, seek, stop, status) go out through Cast.CastApi.sendMessage; the
 * receiver's MEDIA_STATUS messages, which it is handed as the namespace's message callback, give
 * the media status and media info its listeners are told of, and end the command they answer.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    public static final int STATUS_SUCCEEDED = 0;
    public static final int STATUS_FAILED = 2100;

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
        JSONObject getCustomData();
    }

    static class MediaResult extends Cast.Pending<MediaChannelResult> {
        MediaResult(android.os.Handler handler) {
            super(handler);
        }

        @Override
        MediaChannelResult failed(Status status) {
            return result(status, null);
        }

        static MediaChannelResult result(Status status, JSONObject customData) {
            return new MediaChannelResult() {
                public Status getStatus() { return status; }
                public JSONObject getCustomData() { return customData; }
            };
        }
    }

    final Map<Integer, MediaResult> pending = new ConcurrentHashMap<>();
    int requestId;
    volatile MediaStatus status;
    volatile MediaInfo mediaInfo;
    String mediaJson;
    OnStatusUpdatedListener statusListener;
    OnMetadataUpdatedListener metadataListener;

    public String getNamespace() { return NAMESPACE; }
    public MediaStatus getMediaStatus() { return status; }
    public MediaInfo getMediaInfo() { return mediaInfo; }
    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) { statusListener = listener; }
    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) { metadataListener = listener; }

    /** In milliseconds; -1 when unknown. */
    public long getStreamDuration() {
        MediaInfo info = mediaInfo;
        return info == null ? MediaInfo.UNKNOWN_DURATION : info.getStreamDuration();
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay) {
        return load(apiClient, mediaInfo, autoplay, 0);
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        try {
            return send(apiClient, "LOAD", false, "media", mediaInfo.toJson(), "autoplay", autoplay, "currentTime", playPosition / 1000.0);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient apiClient) { return send(apiClient, "PLAY", true); }
    public PendingResult<MediaChannelResult> pause(GoogleApiClient apiClient) { return send(apiClient, "PAUSE", true); }
    public PendingResult<MediaChannelResult> stop(GoogleApiClient apiClient) { return send(apiClient, "STOP", true); }
    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient) { return send(apiClient, "GET_STATUS", false); }

    /** position in milliseconds */
    public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position) {
        return send(apiClient, "SEEK", true, "currentTime", position / 1000.0);
    }

    synchronized PendingResult<MediaChannelResult> send(GoogleApiClient apiClient, String type, boolean inSession, Object... args) {
        MediaStatus current = status;
        if (inSession && current == null)
            throw new IllegalStateException("no current media session");
        MediaResult result = new MediaResult(apiClient.getClient(Cast.CLIENT_KEY).handler);
        try {
            JSONObject json = new JSONObject().put("type", type).put("requestId", ++requestId);
            if (inSession)
                json.put("mediaSessionId", current.getMediaSessionId());
            for (int i = 0; i < args.length; i += 2)
                json.put((String) args[i], args[i + 1]);
            pending.put(requestId, result);
            Cast.CastApi.sendMessage(apiClient, NAMESPACE, json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            MediaResult result = json.has("requestId") ? pending.remove(json.optInt("requestId")) : null;
            if (!"MEDIA_STATUS".equals(json.optString("type"))) {
                if (result != null)
                    result.set(MediaResult.result(new Status(STATUS_FAILED, json.optString("type")), json.optJSONObject("customData")));
                return;
            }
            JSONArray statuses = json.optJSONArray("status");
            JSONObject s = statuses == null || statuses.length() == 0 ? null : statuses.getJSONObject(0);
            // the media info is new when the media is other than the last told
            boolean newMedia = false;
            if (s != null && s.optJSONObject("media") != null && !s.getJSONObject("media").toString().equals(mediaJson)) {
                mediaJson = s.getJSONObject("media").toString();
                mediaInfo = MediaInfo.fromJson(s.getJSONObject("media"));
                newMedia = true;
            }
            status = s == null ? null : new MediaStatus(s, mediaInfo);
            if (s == null) {
                mediaInfo = null;
                mediaJson = null;
            }
            if (result != null)
                result.set(MediaResult.result(Status.RESULT_SUCCESS, null));
            if (newMedia && metadataListener != null)
                metadataListener.onMetadataUpdated();
            if (statusListener != null)
                statusListener.onStatusUpdated();
        } catch (JSONException e) {
            // not a media message this player understands
        }
    }
}
