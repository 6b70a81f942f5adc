package com.evvera.android.bubbleupnp.mediaserver.servlet;

/**
 * A served resource that knows the MIME type it is sent as.
 */
public interface HasMimeType {

    String getMimeType();
}
