/*
 * Maps only eight of Play services' keys to protocol names, so any other key, such as
 * KEY_SUBTITLE, is written to and read from the protocol under its own full key string.
 */
package com.google.android.gms.cast;

import android.net.Uri;

import com.google.android.gms.common.images.WebImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Play services' MediaMetadata: a media type and values under Play services' keys,
 * and its form in the Cast media protocol (metadataType, title, albumName, ..., images).
 */
public class MediaMetadata {
    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_TV_SHOW = 2;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final int MEDIA_TYPE_PHOTO = 4;
    static final String PREFIX = "com.google.android.gms.cast.metadata.";
    public static final String KEY_TITLE = PREFIX + "TITLE";
    public static final String KEY_ALBUM_TITLE = PREFIX + "ALBUM_TITLE";
    public static final String KEY_ARTIST = PREFIX + "ARTIST";
    public static final String KEY_COMPOSER = PREFIX + "COMPOSER";
    public static final String KEY_TRACK_NUMBER = PREFIX + "TRACK_NUMBER";
    public static final String KEY_RELEASE_DATE = PREFIX + "RELEASE_DATE";
    public static final String KEY_WIDTH = PREFIX + "WIDTH";
    public static final String KEY_HEIGHT = PREFIX + "HEIGHT";
    /** Play services' keys and the protocol's names for them. */
    static final Map<String, String> PROTOCOL_NAMES = new LinkedHashMap<>();
    static {
        PROTOCOL_NAMES.put(KEY_TITLE, "title");
        PROTOCOL_NAMES.put(KEY_ALBUM_TITLE, "albumName");
        PROTOCOL_NAMES.put(KEY_ARTIST, "artist");
        PROTOCOL_NAMES.put(KEY_COMPOSER, "composer");
        PROTOCOL_NAMES.put(KEY_TRACK_NUMBER, "trackNumber");
        PROTOCOL_NAMES.put(KEY_RELEASE_DATE, "releaseDate");
        PROTOCOL_NAMES.put(KEY_WIDTH, "width");
        PROTOCOL_NAMES.put(KEY_HEIGHT, "height");
    }

    final int mediaType;
    final Map<String, Object> values = new LinkedHashMap<>();
    final List<WebImage> images = new ArrayList<>();

    public MediaMetadata() {
        this(MEDIA_TYPE_GENERIC);
    }

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() { return mediaType; }
    /**
     * Stores any value under any key, unlike Play services, which throws IllegalArgumentException
     * when a known key such as KEY_TRACK_NUMBER is given a value of the wrong type.
     */
    public void putString(String key, String value) { values.put(key, value); }
    /**
     * Gives any stored value as text, so an int comes back as its digits; Play services throws
     * IllegalArgumentException for a known key that is not a string field.
     */
    public String getString(String key) { Object v = values.get(key); return v == null ? null : v.toString(); }
    public void putInt(String key, int value) { values.put(key, value); }
    public int getInt(String key) { Object v = values.get(key); return v instanceof Number ? ((Number) v).intValue() : 0; }
    public boolean containsKey(String key) { return values.containsKey(key); }

    /** Kept in the protocol's ISO 8601 form. */
    public void putDate(String key, Calendar value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.ROOT);
        format.setTimeZone(value.getTimeZone());
        values.put(key, format.format(value.getTime()));
    }

    public void addImage(WebImage image) { images.add(image); }
    public List<WebImage> getImages() { return images; }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("metadataType", mediaType);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String name = PROTOCOL_NAMES.get(e.getKey());
            json.put(name != null ? name : e.getKey(), e.getValue());
        }
        if (!images.isEmpty()) {
            JSONArray array = new JSONArray();
            for (WebImage image : images)
                array.put(new JSONObject().put("url", image.getUrl().toString()));
            json.put("images", array);
        }
        return json;
    }

    static MediaMetadata fromJson(JSONObject json) {
        MediaMetadata metadata = new MediaMetadata(json.optInt("metadataType", MEDIA_TYPE_GENERIC));
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            String name = it.next();
            String key = name;
            for (Map.Entry<String, String> e : PROTOCOL_NAMES.entrySet())
                if (e.getValue().equals(name))
                    key = e.getKey();
            if (!"metadataType".equals(name) && !"images".equals(name))
                metadata.values.put(key, json.opt(name));
        }
        JSONArray images = json.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++)
            metadata.addImage(new WebImage(Uri.parse(images.optJSONObject(i).optString("url"))));
        return metadata;
    }
}
