package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play services' MediaInfo: the media a receiver is told to load (content id and
 * type, stream type and duration, metadata, the sender's custom data), and its form in the Cast
 * media protocol.
 */
public class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    public static final long UNKNOWN_DURATION = -1;
    static final String[] STREAM_TYPES = {"NONE", "BUFFERED", "LIVE"};

    String contentId, contentType;
    int streamType = STREAM_TYPE_NONE;
    long streamDuration = UNKNOWN_DURATION;
    MediaMetadata metadata;
    JSONObject customData;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() { return contentId; }
    public String getContentType() { return contentType; }
    public int getStreamType() { return streamType; }
    /** In milliseconds. */
    public long getStreamDuration() { return streamDuration; }
    public MediaMetadata getMetadata() { return metadata; }
    public JSONObject getCustomData() { return customData; }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("contentId", contentId);
        json.put("contentType", contentType);
        json.put("streamType", STREAM_TYPES[streamType]);
        if (streamDuration != UNKNOWN_DURATION)
            json.put("duration", streamDuration / 1000.0);
        if (metadata != null)
            json.put("metadata", metadata.toJson());
        if (customData != null)
            json.put("customData", customData);
        return json;
    }

    static MediaInfo fromJson(JSONObject json) {
        MediaInfo info = new MediaInfo(json.optString("contentId", null));
        info.contentType = json.optString("contentType", null);
        info.streamType = java.util.Arrays.asList(STREAM_TYPES).indexOf(json.optString("streamType", "NONE"));
        if (json.has("duration"))
            info.streamDuration = (long) (json.optDouble("duration") * 1000);
        if (json.optJSONObject("metadata") != null)
            info.metadata = MediaMetadata.fromJson(json.optJSONObject("metadata"));
        info.customData = json.optJSONObject("customData");
        return info;
    }

    public static class Builder {
        final MediaInfo info;

        /**
         * Accepts a null or empty content id, unlike Play services, whose Builder throws
         * IllegalArgumentException for one.
         */
        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) { info.contentType = contentType; return this; }
        public Builder setStreamType(int streamType) { info.streamType = streamType; return this; }
        public Builder setStreamDuration(long duration) { info.streamDuration = duration; return this; }
        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }
        public Builder setCustomData(JSONObject customData) { info.customData = customData; return this; }

        /**
         * Returns the info without checking that the content type and stream type were set, where
         * Play services' build throws IllegalArgumentException when either is missing.
         */
        public MediaInfo build() {
            return info;
        }
    }
}
