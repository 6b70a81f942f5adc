/*
 * Serves a local file as a Jetty file resource that reports a mime type given by the caller
 * instead of one derived from the file.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.resource.FileResource;
import org.jupnp.util.URIUtil;

public class MimeTypeFileResource extends FileResource implements HasMimeType {
    private static final Logger log = Logger.getLogger(MimeTypeFileResource.class.getName());

    String _mimeType;

    public MimeTypeFileResource(String path, String mimeType) throws IOException, URISyntaxException {
        // The path is encoded as a single URI segment, which also escapes slashes as %2F. Those
        // slashes are put back so directories stay separated while other special characters stay
        // escaped.
        super(new URL("file://" + StringUtils.replace(URIUtil.encodePathSegment(path), "%2F", "/")));
        // A missing file only logs a warning, and the resource is still created.
        if(!this.exists()) {
            log.warning(String.format("file does not exist: %s (%s)", this.getName(), "file://" + StringUtils.replace(URIUtil.encodePathSegment(path), "%2F", "/")));
        }
        _mimeType = mimeType;
    }

    @Override
    public String getMimeType() {
        return _mimeType;
    }
}
