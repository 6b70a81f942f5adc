// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): a drive item as the API
// describes it (the facets the code reads), with its raw JSON.
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.util.List;

public class Item {
    public String id;
    public String name;
    public Long size;
    public Deleted deleted;
    public Folder folder;
    public Audio audio;
    public Video video;
    public Image image;
    public List<ThumbnailSet> thumbnails;

    private transient JsonObject rawObject;

    public JsonObject getRawObject() {
        return rawObject;
    }

    void setRawObject(JsonObject rawObject) {
        this.rawObject = rawObject;
    }

    /** Set on deleted items. */
    public static class Deleted {
    }

    /** Set on folders. */
    public static class Folder {
    }

    /** A set of thumbnails of the item. */
    public static class ThumbnailSet {
    }

    public static class Audio {
        public String title;
        public String album;
        public String artist;
        public String albumArtist;
        public String genre;
        /** Milliseconds. */
        public Long duration;
    }

    public static class Video {
        /** Milliseconds. */
        public Long duration;
        public Integer width;
        public Integer height;
    }

    public static class Image {
        public Integer width;
        public Integer height;
    }
}
