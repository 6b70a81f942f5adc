/*
 * Wraps an already open input stream as a Jetty resource with a fixed length and mime type. The
 * file URL built from the name only gives the resource an identity, because exists always reports
 * true and every read goes to the wrapped stream.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.util.resource.URLResource;

public class InputStreamResource extends URLResource implements HasMimeType {
    protected InputStream _inputStream;
    String _mimeType;
    long _size;

    public InputStreamResource(String name, InputStream is, long size, String mimeType) throws IOException {
        super(new URL("file://" + name), null);
        _inputStream = is;
        _mimeType = mimeType;
        _size = size;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public InputStream getInputStream() {
        // Every call returns the same stream object, so a second read continues where the last one
        // stopped.
        return _inputStream;
    }

    @Override
    public String getMimeType() {
        return _mimeType;
    }

    @Override
    public long length() {
        return _size;
    }

    /**
     * Releasing also closes the wrapped stream, with any close error suppressed.
     */
    @Override
    public synchronized void release() {
        super.release();
        IOUtils.closeQuietly(_inputStream);
    }
}
