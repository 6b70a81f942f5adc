/*
 * GET and HEAD share serve, and differ only in whether the body is written after the headers.
 * serve takes the content directory from a servlet-context attribute, asks it for the resource,
 * picks a MIME type, and answers with 200, or with 206 or 416 when a single Range is asked for.
 * Once a resource has been found to exist, it is released in a finally block whatever happens
 * next, and its stream is closed the same way.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.android.bubbleupnp.mediaserver.LocalMediaServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.resource.Resource;

import app.audio.MimeTypeUtils;

/**
 * The media server's "/" context: serves the files, MediaStore content and generated pictures the
 * content directory's URLs name (the content directory resolves a path to a resource), whole or
 * by a single byte range.
 */
public class StreamServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(StreamServlet.class.getName());
    /**
     * Accepts only one range, "bytes=a-b" with either end optional; a list such as "bytes=0-1,5-9"
     * fails to match and gets 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        serve(request, response, true);
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
        serve(request, response, false);
    }

    private void serve(HttpServletRequest request, HttpServletResponse response, boolean withBody) throws IOException {
        // The full path under the context: servlet path "/a" with path info "/b/c.mp3" gives
        // "/a/b/c.mp3".
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        ContentDirectoryServiceImpl contentDirectory = (ContentDirectoryServiceImpl) getServletContext().getAttribute(LocalMediaServer.ATTR_CONTENT_DIRECTORY);

        Resource resource;
        // Any exception from the lookup is logged and answered with 404.
        try {
            resource = contentDirectory.getResource(path, request, response);
        } catch (Exception e) {
            log.warning(String.format("cannot serve %s: %s", path, e));
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (resource == null || !resource.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        try {
            // A resource that states its own MIME type wins; otherwise the type is guessed from
            // the path, and with neither the response carries no Content-Type.
            String mimeType = resource instanceof HasMimeType ? ((HasMimeType) resource).getMimeType() : null;
            if (mimeType == null)
                mimeType = MimeTypeUtils.getMimeType(path);
            if (mimeType != null)
                response.setContentType(mimeType);

            // A negative length means unknown: then there is no Accept-Ranges and no
            // Content-Length, Range is ignored, and the body is copied until the stream ends.
            long length = resource.length();
            long start = 0;
            long end = length - 1;
            String range = request.getHeader("Range");
            if (length >= 0)
                response.setHeader("Accept-Ranges", "bytes");

            if (range != null && length >= 0) {
                Matcher m = RANGE.matcher(range.trim());
                // "bytes=-", with both ends empty, is unsatisfiable as well.
                if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
                    response.setHeader("Content-Range", "bytes */" + length);
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return;
                }
                // For a 1000-byte file, "bytes=-300" gives start 700 and end 999, while
                // "bytes=-5000" clamps start to 0.
                if (m.group(1).isEmpty()) {
                    // suffix range: the last n bytes
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    // "bytes=100-" runs to the last byte; "bytes=100-99999" on 1000 bytes clamps
                    // the end to 999.
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty())
                        end = Math.min(end, Long.parseLong(m.group(2)));
                }
                // "bytes=1000-" on a 1000-byte file gives start 1000 > end 999 and so 416; an
                // empty file, where end is -1, gets 416 for any range.
                if (start > end) {
                    response.setHeader("Content-Range", "bytes */" + length);
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return;
                }
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.setHeader("Content-Range", String.format(Locale.ROOT, "bytes %d-%d/%d", start, end, length));
            }

            // end - start + 1 is the whole length when there is no Range: 0 to 999 gives 1000.
            if (length >= 0)
                response.setHeader("Content-Length", String.valueOf(end - start + 1));
            // HEAD stops here, after the headers and before any stream is opened.
            if (!withBody)
                return;

            InputStream in = resource.getInputStream();
            try {
                OutputStream out = response.getOutputStream();
                long skipped = 0;
                // skip may move fewer bytes than asked, so it loops; a skip that moves nothing
                // stops the loop, and the copy begins wherever the stream then is.
                while (skipped < start) {
                    long n = in.skip(start - skipped);
                    if (n <= 0)
                        break;
                    skipped += n;
                }
                long remaining = length >= 0 ? end - start + 1 : Long.MAX_VALUE;
                byte[] buffer = new byte[64 * 1024];
                while (remaining > 0) {
                    // Each read is capped by what is left of the range, so no more than
                    // Content-Length is sent; the int cast cannot overflow because the cap is at
                    // most 65536.
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (n < 0)
                        break;
                    out.write(buffer, 0, n);
                    remaining -= n;
                }
            } finally {
                in.close();
            }
        } finally {
            resource.release();
        }
    }
}
