/*
 * Downloads an image over HTTP and decodes it into a Bitmap scaled to maxSize by BitmapUtils.
 * Responses with a known length up to a memory-class threshold are buffered in memory and decoded
 * once; when scaling is asked for and the length is unknown or larger, downloadBig2 reads the
 * bounds from the first response and then fetches the URI again to decode with them. The volatile
 * request field holds the request in flight so cancel() on another thread can abort it, and the
 * cancelled flag skips decoding after buffering. Errors yield null.
 */
package com.evvera.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.logging.Logger;

public class BitmapDownloader {

    /**
     * When true, each stage's duration is logged at severe level.
     */
    private static boolean debugEnabled = false;

	private final static Logger LOG = Logger.getLogger(BitmapDownloader.class.getName());

    /**
     * Volatile so a cancel() on another thread is seen by download.
     */
    volatile boolean cancelled;
    cz.msebera.android.httpclient.client.HttpClient httpClient;
    /**
     * Content length above which a scaled download takes the two-pass path: 500000 bytes when the
     * memory class is 16 MB or less, otherwise 800000.
     */
    int maxBytes;
    /**
     * Request currently executing; download clears it in its finally block.
     */
    volatile cz.msebera.android.httpclient.client.methods.HttpGet request;

    public BitmapDownloader(Context context, cz.msebera.android.httpclient.client.HttpClient httpClient) {
        this.httpClient = httpClient;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        maxBytes = memoryClass <= 16 ? 500000 : 800000;
    }

    /**
     * A maxSize of 0 or less skips the two-pass path, so the whole body is always buffered.
     */
    public Bitmap download(URI uri, int maxSize) {
        final cz.msebera.android.httpclient.client.methods.HttpGet b;
        // Reset so a cancel() from an earlier download does not affect this one.
        cancelled = false;
        this.request = b = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);

        long downloadStartTs = System.currentTimeMillis();
        try {
        	
        	long timeStartTs = System.currentTimeMillis();
            cz.msebera.android.httpclient.HttpResponse response = httpClient.execute(b);
        	if (debugEnabled)
        	{
    	    	LOG.severe(String.format(Locale.ROOT, "BitmapDownload.download HttpClient.execute() took %dms", System.currentTimeMillis() - timeStartTs));
        	}
        	
            int statusLine = response.getStatusLine().getStatusCode();
            
            // Any status but 200, including other 2xx codes, aborts and returns null.
            if (statusLine != 200) {
            	if (debugEnabled)
            	{
            		LOG.warning("Error " + statusLine + " while retrieving bitmap from " + uri);
            	}
                b.abort();
                return null;
            }

            cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();

            // isPngNinePatch starts true, so a missing Content-Type header is decoded as possibly
            // PNG, while a header with a null value sets it false. Only an exact "image/gif" sets
            // removeAlpha, e.g. "image/gif" gives isPngNinePatch false and removeAlpha true, but
            // "image/gif; x" leaves removeAlpha false.
            boolean removeAlpha = false, isPngNinePatch = true;
            cz.msebera.android.httpclient.Header contentTypeHeader = response.getFirstHeader("Content-Type");
            if (contentTypeHeader != null && contentTypeHeader.getValue() != null) {
                String contentType = contentTypeHeader.getValue().toLowerCase(Locale.US);
                isPngNinePatch = contentType.startsWith("image/png");
                removeAlpha = !isPngNinePatch && contentType.equals("image/gif");
            } else if (contentTypeHeader != null) {
                isPngNinePatch = false;
            }

            if (entity != null) {
                long contentLength = entity.getContentLength();

                // An unknown length is -1 and also takes this path. E.g. with a memory class of
                // 32, a 900000-byte image with maxSize 400 goes to downloadBig2, while a
                // 700000-byte one is buffered.
                if (maxSize > 0 && (contentLength < 0 || contentLength > maxBytes)) {
                    LOG.warning("big image: " + contentLength + " bytes: " + uri);
                    Bitmap result;

                	long big2StartTs = System.currentTimeMillis();
                    result = downloadBig2(entity, uri, maxSize, isPngNinePatch);

                    if (result != null && debugEnabled)
                	{
                    	LOG.severe(String.format(Locale.ROOT, "BitmapDownload.download downloadBig() took %dms", System.currentTimeMillis() - big2StartTs));
                    	LOG.severe(String.format(Locale.ROOT, "BitmapDownload.download total took %dms", System.currentTimeMillis() - downloadStartTs));
                	}
                    
                    return result;
                } else {
                	
                	long toBufferedStartTs = System.currentTimeMillis();
                	// Reads the whole body into memory before decoding.
                	cz.msebera.android.httpclient.entity.BufferedHttpEntity bufferedEntity = new cz.msebera.android.httpclient.entity.BufferedHttpEntity(entity);
                	if (debugEnabled)
                	{
                    	LOG.severe(String.format(Locale.ROOT, "BitmapDownload.download BufferedHttpEntity(entity) took %dms", System.currentTimeMillis() - toBufferedStartTs));
                	}
                	
    				try {            		
                        InputStream instream = bufferedEntity.getContent();

                        // Skips decoding when cancel() ran while the body was being read.
                        if (cancelled) {
                            return null;
                        }

    					long createBitmapStartTs = System.currentTimeMillis();
                        Bitmap result = BitmapUtils.decodeStreamScaled(instream, maxSize, isPngNinePatch);
                        if (result != null) {
                            // GIF results are marked as having no alpha.
                            if (removeAlpha) {
                                result.setHasAlpha(false);
                            }
                        	if (debugEnabled)
                        	{
                    			LOG.severe(String.format(Locale.ROOT, "BitmapDownload.download createBitmap() took %dms", System.currentTimeMillis() - createBitmapStartTs));
                    	    	LOG.severe(String.format(Locale.ROOT, "BitmapDownload.download total took %dms", System.currentTimeMillis() - downloadStartTs));
                        	}
                        }

                        return result;

                    } finally {
                        // Releases the buffered entity whether decoding returned or threw.
                        cz.msebera.android.httpclient.util.EntityUtils.consume(bufferedEntity);
                    }
                }
            }
        } catch (IOException e) {
            // IOException is not logged, unlike the other failures.
            b.abort();
        } catch (IllegalStateException e) {
            b.abort();
            LOG.warning(String.format("illegal state: %s: %s", uri, e));
        } catch (Throwable e) {
            b.abort();
            LOG.warning(String.format("error while retrieving bitmap from: %s: %s"
                    , uri, e));
        } finally {
            // Cleared so a later cancel() has nothing to abort.
            this.request = null;
        }
        return null;
    }

    /**
     * Two passes over the URI: the first reads only the image header of firstEntity into options,
     * then aborts that request and issues a fresh GET whose body is decoded with those bounds. It
     * replaces the request field, so cancel() aborts whichever request is current. Any error
     * aborts, logs the cancelled state and returns null.
     */
    public Bitmap downloadBig2(cz.msebera.android.httpclient.HttpEntity firstEntity, URI uri, int maxSize, boolean isPngNinePatch) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {

            // first pass only reads the image bounds
            BitmapFactory.decodeStream(firstEntity.getContent(), null, options);

            // Once the bounds are known the first response is dropped by aborting rather than
            // reading the rest of it.
            request.abort();
            request = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);
            cz.msebera.android.httpclient.HttpResponse response = httpClient.execute(request);

            int statusLine = response.getStatusLine().getStatusCode();

            if (statusLine != 200) {
                LOG.fine("Error " + statusLine + " while retrieving bitmap from " + uri);
                request.abort();
                return null;
            }

            cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();

            if (entity != null) {
                try {
                    InputStream instream = entity.getContent();
                    return BitmapUtils.decodeStreamWithBounds(instream, options, maxSize, isPngNinePatch);

                } finally {
                    // Consumes the second entity whether decoding returned or threw.
                    cz.msebera.android.httpclient.util.EntityUtils.consume(entity);
                }
            }
        } catch (Throwable e) {
            request.abort();
            LOG.warning("error while retrieving bitmap from " + uri + ": " + e + ": cancel: " + cancelled);

        }
        return null;
    }

    public void cancel() {
        cancelled = true;
        // The volatile field is copied to a local so the null check and abort act on the same
        // request even if download clears the field meanwhile.
        cz.msebera.android.httpclient.client.methods.AbstractExecutionAwareRequest r = request;
        if (r != null) {
            r.abort();
        }
    }
}
