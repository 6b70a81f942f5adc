/*
 * Serves files from the media cache directory through Jetty's DefaultServlet, replacing its
 * resource lookup with one that accepts only paths inside the cache and opens them as DocumentFile
 * streams. service records, before delegating, whether the request reads from the start, meaning
 * no Range header or exactly "bytes=0-". getResource passes that flag to each resource it creates,
 * and the resource's release then updates the file's modification time at most once.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import android.os.SystemClock;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.utils.FileUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.MimeTypeUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.resource.Resource;

public class BubbleUPnPServerCacheDefaultServlet extends DefaultServlet {
    static private final Logger log = Logger.getLogger(BubbleUPnPServerCacheDefaultServlet.class.getName());

    /**
     * Stream-backed resource for a DocumentFile, opened through the app's content resolver with
     * the file's length and a MIME type looked up from its name.
     */
    static class FileDocumentResource extends InputStreamResource {
        final DocumentFile _file;
        boolean _touchOnRelease;

        public FileDocumentResource(DocumentFile file, boolean touchOnRelease) throws IOException {
            super(file.getUri().getPath(), BubbleUpnpApp.getInstance().getContentResolver().openInputStream(file.getUri()), file.length(), MimeTypeUtils.getMimeType(file.getName()));
            _file = file;
            _touchOnRelease = touchOnRelease;
        }

        /**
         * Synchronized together with the one-shot flag, so repeated release calls touch the file
         * at most once; the uptime the touch took is logged in milliseconds.
         */
        @Override
        public synchronized void release() {
            super.release();
            if (_touchOnRelease) {
                _touchOnRelease = false; // touch only once
                long mtime = SystemClock.uptimeMillis();
                if (!FileUtils.touch(_file)) {
                    log.warning(String.format("cannot touch file '%s'", _file.getUri()));
                } else {
                    log.info(String.format(Locale.ROOT, "touch: took: %d ms", SystemClock.uptimeMillis() - mtime));
                }
            }
        }
    }

    private boolean touchOnRelease;

    @Override
    public Resource getResource(String pathInContext) {
        String filePath = pathInContext.substring(7);
        String cacheDir = BubbleUpnpApp.getMediaCacheDir();
        // Returning null when the cache dir is unset or the path lies outside it makes
        // DefaultServlet answer as for a missing resource.
        if (cacheDir == null || !isInsideDir(filePath, cacheDir)) {
            log.warning("not in media cache: " + filePath);
            return null;
        }
        DocumentFile file = FileUtils.fromPath(filePath);
        try {
            log.info("serving: " + file.getUri());
            return new FileDocumentResource(file, touchOnRelease);
        } catch (IOException e) {
            log.warning("failed to create resource: " + e);
        }
		return null;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix
     * check; the separator appended to the base keeps a sibling such as /cache2 from matching
     * /cache, and the directory itself does not count as inside. Any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(String path, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // touch on release requires to know "Range: bytes=0-" before service
    @Override
    public void service(HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IOException, ServletException {
        String range = request.getHeader("Range");
        // For example "Range: bytes=1000-" sets the flag to false, so a request that starts
        // mid-file leaves the modification time alone.
        touchOnRelease = range == null || "bytes=0-".equals(range);
        super.service(request, response);
    }
}
