package com.evvera.android.bubbleupnp.mediaserver;

import java.util.Map;

/**
 * Reads the tags and the embedded picture of a media file or URL. Keys are those of
 * android.media.MediaMetadataRetriever (METADATA_KEY_*).
 */
public interface MetadataExtractor {

    void setDataSource(String pathOrUrl, Map<String, String> headers) throws Exception;

    String extractMetadata(int key);

    byte[] getEmbeddedPicture();

    void release();
}
