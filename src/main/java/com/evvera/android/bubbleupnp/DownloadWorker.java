/*
 * Runs on a background thread, taking batches of download requests from a blocking queue and
 * fetching each one over HTTP into either a plain file or a file inside a document tree. run
 * blocks on the queue and hands each request to download, which returns 0 on success or a
 * tolerated 404, 1 on failure, and 2 when an existing file is skipped. The volatile cancelled
 * flag, set by cancel from any thread, stops the byte-copy loop and the rest of the batch, and run
 * clears it once that batch ends. Subclasses observe batches, requests and byte progress by
 * overriding the empty protected hooks, all called on the worker thread.
 */
package com.evvera.android.bubbleupnp;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;

import com.evvera.android.utils.Watchdog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.HttpResponse;
import app.audio.CommonUtils;
import app.audio.EmbeddedPicture;
import app.audio.MimeTypeUtils;
import app.audio.StopWatch;
import org.apache.commons.io.IOUtils;

public class DownloadWorker implements Runnable {
    private static final Logger log = Logger.getLogger(DownloadWorker.class.getName());

    /**
     * Describes one download: source URL, target name or path, and options. download writes the
     * resolved file name and mime type back into it, so a restarted attempt reuses them. retrySsl,
     * gzip and resumable start false; failOn404, broadcast and scan start true.
     */
    static class DownloadRequest {
        private String url;
        private String fileName;
        private boolean retrySsl;
        private boolean gzip;
        private boolean failOn404 = true;
        private boolean resumable;
        private String mimeType;
        /**
         * download sends a completion broadcast only when this is above zero, so the default -1
         * sends none.
         */
        private int resultCode = -1;
        private Parcelable resultData;
        private boolean broadcast = true;
        private String description;
        private boolean scan = true;

        public DownloadRequest(String uri, String fileName) {
            this.url = uri;
            this.fileName = fileName;
        }

        public boolean isGzip() { return this.gzip; }

        public int getResultCode() {
            return resultCode;
        }

        public Parcelable getResultData() {
            return resultData;
        }

        public boolean isBroadcast() {
            return broadcast;
        }

        public String getFileName() {
            return fileName;
        }

        /** Where the file is saved: its file name, a full path or a "/content:/" document path. */
        public String getPath() {
            return fileName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /** Whether the media scanner is told about the file once downloaded. */
        public boolean shouldScan() {
            return scan;
        }

        public boolean isResumable() { return resumable; }

        public String getMimeType() { return mimeType;}

        public boolean isRetrySsl() {
            return retrySsl;
        }

        public String getUrl() {
            return url;
        }

        public boolean isFailOn404() { return failOn404; }

        public void setBroadcast(boolean broadcastResult) {
            this.broadcast = broadcastResult;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setResumable(boolean resumable) {
            this.resumable = resumable;
        }

        public void setFailOn404(boolean failOn404) {
            this.failOn404 = failOn404;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    /**
     * Each element is one whole batch: enqueue puts from any thread, and run takes one batch at a
     * time on the worker thread.
     */
    protected LinkedBlockingQueue<List<DownloadRequest>> queue = new LinkedBlockingQueue<List<DownloadRequest>>();
    protected HttpClient client;
    /**
     * Read by the copy loop and by run between requests; set by cancel and cleared by run after
     * the cancelled batch.
     */
    protected volatile boolean cancelled = false;
    /**
     * False while run waits on the queue, true while a batch is being processed.
     */
    protected volatile boolean running = false;

    public DownloadWorker(HttpClient client) {
        this.client = client;
    }

    /**
     * Resolves the URI, executes the GET, picks a file name and mime type, checks for an already
     * complete file, then streams the body. Returns 1 on any failure, 2 when an existing file is
     * skipped, and 0 otherwise.
     */
    private int download(DownloadRequest request) {
        String fileName;
        String mimeType;
        HttpResponse response;
        String uri = request.getUrl();
        HttpGet requestBase;
        try {
            requestBase = new HttpGet(uri);
        } catch (IllegalArgumentException e1) {
            log.warning("invalid download URI: " + e1);
            uri = encodeBrackets(uri);
            try {
                requestBase = new HttpGet(uri);
            } catch (IllegalArgumentException e2) {
                log.warning("invalid download URI: " + e2);
                return 1;
            }
        }

        if (request.isGzip()) {
            requestBase.setHeader("Accept-Encoding", "gzip");
        }

        log.info(request.getUrl() + ": processing request");

        try {
            // SSLException is caught before the generic Exception so that, only when the request
            // allows it, the same address can be retried over plain HTTP.
            response = client.execute(requestBase);
        } catch (SSLException e) {
            log.warning("executing request " + request.getUrl() + " failed: " + e);
            if (!request.isRetrySsl()) {
                return 1;
            }

            // retry over plain http
            try {
                requestBase = new HttpGet(new URI("http", requestBase.getURI().getSchemeSpecificPart(), requestBase.getURI().getFragment()));
                response = client.execute(requestBase);
            } catch (URISyntaxException | IOException x) {
                log.warning("executing request " + request.getUrl() + " failed: " + x);
                return 1;
            }
        } catch (Exception e)  {
            log.warning("executing request " + request.getUrl() + " failed: " + e);
            return 1;
        }

        int statusCode = response.getStatusLine().getStatusCode();
        // abort releases the connection without reading the body. A 404 counts as success (0) when
        // failOn404 is false, so the batch carries on without reporting a failure.
        if (statusCode != 200) {
            log.warning(request.getUrl() + ": status code " + statusCode);
            requestBase.abort();
            return (statusCode == 404 && !request.isFailOn404()) ? 0 : 1;
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            log.warning(request.getUrl() + ": empty entity");
            requestBase.abort();
            return 1;
        }

        // Stays -1 without a Content-Length header, which later makes any non-empty existing file
        // count as complete.
        long contentLength = -1;

        Header contentLengthHeader = response.getFirstHeader("Content-Length");
        if (contentLengthHeader != null) {
            contentLength = Long.parseLong(contentLengthHeader.getValue());
            log.info("Content-Length: " + contentLength);
        } else {
            log.info(request.getUrl() + ": no Content-Length found");
        }

        fileName = request.getFileName();
        mimeType = request.getMimeType();

        boolean hasProbed = false;
        Uri outputUri = null;
        File outputFile = null;
        androidx.documentfile.provider.DocumentFile source = null;

        // The server's Content-Type is consulted only when the request has no mime type; once
        // resolved it is stored on the request, so later calls skip this block.
        if (mimeType == null) {
            Header contentTypeHeader = response.getFirstHeader("Content-Type");
            if (contentTypeHeader == null) {
                log.warning(request.getUrl() + ": no mime-type found");
                requestBase.abort();
                return 1;
            }

            // "Image/JPEG; charset=x" normalizes to "image/jpeg".
            mimeType = normalizeMimeType(contentTypeHeader.getValue());
            log.info("mime type: " + mimeType);

            String extension = MimeTypeUtils.getExtension(mimeType);
            // Fallback order: extension of the URL path (lower-cased), then the mime type detected
            // by reading the body as an image; failing both, the download fails.
            if (extension == null) {
                // fall back to the extension of the URL path, then to probing the content as an image
                try {
                    URL url = new URL(request.getUrl());
                    if (url.getPath() != null) {
                        extension = CommonUtils.extensionOf(url.getPath());
                        if (extension != null) {
                            extension = extension.toLowerCase(Locale.ROOT);
                        } else {
                            // try probing the image
                            try {
                                // Reading the body through EmbeddedPicture consumes part of the
                                // stream, which is why the request is restarted below.
                                EmbeddedPicture imageInfo = new EmbeddedPicture(entity.getContent());
                                mimeType = imageInfo.getMimeType();
                                extension = MimeTypeUtils.getExtension(mimeType);
                                hasProbed = true;
                                try {
                                    log.info(String.format("%s: got mime-type from SimpleImageInfo probing: %s", request.getUrl(), imageInfo.getMimeType()));
                                } catch (Exception x) {
                                }
                            } catch (Exception x) {
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                }

                if (extension == null) {
                    log.warning(request.getUrl() + ": could not find a matching extension for mime-type " + mimeType);
                    requestBase.abort();
                    return 1;
                }
            }

            // "cover" with extension "jpg" becomes "cover.jpg"; a name already ending in the
            // extension is left alone.
            if (!fileName.endsWith(extension)) {
                fileName = fileName + "." + extension;
            }

            request.setFileName(fileName);
            request.setMimeType(mimeType);

            // probing consumed part of the content: start the request again
            if (hasProbed) {
                requestBase.abort();

                // The retry reads the resolved name and mime type from the request and fetches the
                // body again from the start.
                return download(request);
            }
        }

        // Precondition: fileName begins with the configured tree URI plus one separator character,
        // and the remainder is a relative path. "Music/Album/t.mp3" walks or creates folders Music
        // and Album, then targets file t.mp3.
        if (fileName.startsWith("/content:/")) {
            String treeUri = DownloadsPrefsActivity.getDownloadDir(BubbleUpnpApp.getInstance());
            if (treeUri == null) {
                log.warning("null download root tree uri");
                return 1;
            }
            androidx.documentfile.provider.DocumentFile folder = androidx.documentfile.provider.DocumentFile.fromTreeUri(BubbleUpnpApp.getInstance(), Uri.parse(treeUri));
            String path = fileName.substring(treeUri.length() + 1);
            String [] elements = path.split("/");
            // Only a path made entirely of slashes splits to an empty array.
            if (elements.length == 0) {
                log.warning("cannot tokenize DocumentProvider Uri: " + fileName);
                return 1;
            }
            for (int i = 0; i < elements.length - 1; i++) {
                String folderName = elements[i];
                androidx.documentfile.provider.DocumentFile existing = folder.findFile(folderName);
                // A same-named entry that is not a directory does not stop the walk; a new
                // directory is requested next to it.
                if (existing == null || !existing.isDirectory()) {
                    folder = folder.createDirectory(folderName);
                    if (folder == null) {
                        log.warning("cannot create DocumentProvider directory: " + folderName);
                        return 1;
                    }
                    log.info(String.format("create DocumentProvider folder: reqname: %s, gotname: %s, reason: %s", folderName, folder.getName(), existing == null ? "folder does not exist" : "folder is not a directory"));
                } else {
                    folder = existing;
                }
            }

            String realName = elements[elements.length - 1];
            source = folder.findFile(realName);
            if (source == null) {
                source = folder.createFile(mimeType, realName);
                if (source == null) {
                    log.warning(String.format("failed to create DocumentProvider file: %s mime-type: %s", realName, mimeType));
                    return 1;
                }
                log.info(String.format("created DocumentProvider file: %s mime-type: %s", realName, mimeType));
            } else {
                long size = source.length();
                // Skip rule: non-empty and either length unknown or exactly equal. With 1000 bytes
                // present and Content-Length 2000, the download goes ahead.
                if (size > 0 && (contentLength == -1 || size == contentLength)) {
                    log.warning(request.getUrl() + ": DocumentProvider file already exists, skipping");
                    requestBase.abort();
                    return 2;
                }
            }

            outputUri = source.getUri();
        } else {
            // File.length returns 0 for a missing file, so a missing target is always downloaded
            // under the same skip rule as document files.
            outputFile = new File(fileName);
            long outputFileSize = outputFile.length();

            if (outputFileSize > 0 && (contentLength == -1 || outputFileSize == contentLength)) {
                log.warning(request.getUrl() + ": file already exists, skipping");
                requestBase.abort();
                return 2;
            }

            File directory = outputFile.getParentFile();
            // Failures before the copy loop return without entering the finally block, so nothing
            // is deleted here.
            if (directory != null && !directory.exists()) {
                if (!directory.mkdirs()) {
                    log.warning(request.getUrl() + ": could not create directory: " + directory);
                    return 1;
                }
            }

            // Both branches end with a Uri so the copy loop can write through the ContentResolver
            // either way.
            outputUri = Uri.fromFile(outputFile);
        }

        long total = 0;
        byte[] buffer = new byte[4096];
        int count = 0;

        InputStream is = null;
        OutputStream os = null;
        boolean success = false;
        StopWatch stopWatch;

        try {
            stopWatch = new StopWatch();
            is = entity.getContent();

            // cancelled is checked before each read, so a cancel takes effect within one 4096-byte
            // chunk.
            while (!cancelled && (count = is.read(buffer)) != -1) {
                total += count;

                // publishing the progress....
                onProgress(count, total, contentLength);

                // The output is opened on the first chunk, so an empty body completes with success
                // without ever opening a stream.
                if (os == null) {
                    try {
                        os = BubbleUpnpApp.getInstance().getContentResolver().openOutputStream(outputUri);
                    } catch (FileNotFoundException e) {
                        log.warning(fileName + " could not be opened for writing");
                        return 1;
                    }
                }

                os.write(buffer, 0, count);

            }

            // the end of the stream was not reached: the download was cancelled
            if (count != -1) {
                // count is -1 only when the stream ended; any other value means the loop stopped
                // on cancel, and the finally block deletes the partial file.
                return 1;
            }

            success = true;
            stopWatch.logElapsed("download complete: " + fileName);

            if (request.getResultCode() > 0) {
                // A local broadcast carrying the request's result code and, if present, its
                // parcelable data.
                final Intent intent = new Intent("DOWNLOAD_REQUEST_COMPLETE");
                intent.putExtra("code", request.getResultCode());
                Parcelable data = request.getResultData();
                if (data != null) {
                    intent.putExtra("data", data);
                }
                final androidx.localbroadcastmanager.content.LocalBroadcastManager br = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(BubbleUpnpApp.getInstance());
                br.sendBroadcast(intent);
            }

        } catch (IllegalStateException | IOException e) {
            log.warning(Log.getStackTraceString(e));
            return 1;
        } finally {
            // Runs on every exit from the try, including the early returns inside it. Unless the
            // copy finished, the partly written plain file or document file is deleted.
            requestBase.abort();
            IOUtils.closeQuietly(os);

            if (!success) {
                if (outputFile != null) {
                    if (outputFile.delete())
                        log.info("deleted incomplete download " + fileName);
                    else
                        log.warning("could not delete " + fileName);
                } else if (source != null) {
                    if (source.delete())
                        log.info("deleted incomplete download " + fileName);
                    else
                        log.warning("could not delete " + fileName);
                }
            }
        }

        return 0;
    }

    /**
     * Replaces "[", "]", "{" and "}" with their percent escapes, leaving everything else
     * untouched.
     */
    static private String encodeBrackets(String uri) {
        return org.apache.commons.lang3.StringUtils.replaceEach(uri,
                new String[]{"[", "]", "{", "}"},
                new String[]{"%5B", "%5D", "%7B", "%7D"});
    }

    /**
     * Lower-cases, trims and strips parameters after the first ";". A null input returns null
     * through the caught NullPointerException.
     */
    private static String normalizeMimeType(String mimeType) {
        try {
            mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);
            int index = mimeType.indexOf(';');
            if (index != -1) {
                mimeType = mimeType.substring(0, index);
            }
            return mimeType;
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * If interrupted while putting, the batch is dropped without being logged.
     */
    public void enqueue(List<DownloadRequest> requests) {
        try {
            this.queue.put(requests);
            for (DownloadRequest request : requests) {
                log.info("requested download: " + request.getUrl() + " as " + request.getFileName());
            }
        } catch (InterruptedException x) {

        }
    }

    /**
     * Affects only the current batch. If called while idle, the flag stays set and the next batch
     * is cancelled before its first request.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Hooks run on the worker thread: a batch starts, each request starts and finishes with
     * download's code, bytes arrive, and the batch then ends as either finished or cancelled.
     */
    protected void onCancelled() {
    }

    protected void onRequestFinished(DownloadRequest request, int statusCode) {
    }

    protected void onProgress(long deltaBytes, long bytesDone, long bytesTotal) {
    }

    protected void onRequestStarted(DownloadRequest request) {
    }

    protected void onQueueFinished() {
    }

    protected void onQueueStarted(int nbRequests) {
    }

    @Override
    public void run() {
        // Loops until the thread is interrupted; an interrupt while blocked in take ends the
        // worker.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!Thread.currentThread().isInterrupted()) {
            log.info("waiting for download requests...");
            running = false;

            List<DownloadRequest> requests;
            try {
                requests = this.queue.take();
            } catch (InterruptedException x) {
                break;
            }

            running = true;

            try {
                Watchdog.taskStarted("download");
                onQueueStarted(requests.size());

                for (DownloadRequest request : requests) {
                    if (cancelled) {
                        break;
                    }
                    onRequestStarted(request);
                    int statusCode = download(request);
                    onRequestFinished(request, statusCode);
                }

                if (cancelled) {
                    log.warning("downloads cancelled");
                    // clear the interrupted status
                    Thread.interrupted();
                    onCancelled();
                    cancelled = false;
                } else {
                    onQueueFinished();
                }

            } catch (Exception e) {
                log.warning("downloads failed: " + e);
                onQueueFinished();
            } finally {
                // In finally so every taskStarted is matched by taskFinished, even when the batch
                // throws.
                Watchdog.taskFinished("download");
            }
        }
    }
}
