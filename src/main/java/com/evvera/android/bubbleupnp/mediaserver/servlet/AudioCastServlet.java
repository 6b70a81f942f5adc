/*
 * Streams audio that another component writes into a named FIFO to an HTTP renderer, as an endless
 * 16-bit stereo WAV or big-endian L16 stream. doGet validates the path, the sample rate and any
 * Range header, then sets headers and takes the single busy slot. It mutes the music stream and
 * sends a sticky start broadcast carrying the FIFO path and sample rate. In each pass of its loop,
 * a background producer thread copies FIFO data, or silence when none arrives, into a circular
 * buffer prefilled with silence, while the request thread drains that buffer into the response.
 * The _busy, _abort, _fifoInputStream and evaluation fields are shared between request threads,
 * the producer, the timer and abort().
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;

import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastRendererPrefsActivity;
import com.evvera.android.bubbleupnp.xmod.AudioCastConstants;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.servlets.JettyUtils;
import com.real1.bebin2tv.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.AudioUtils;
import app.audio.CircularByteBuffer;
import app.audio.CommonUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Response;

public class AudioCastServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // A non-null status string means casting is unavailable; the reason is shown as a toast
        // and the request gets a 404.
        String reason = AudioCastPrefsActivity.getAudioCastStatusString();
        if (reason != null) {
            String message = String.format("%s: %s", BubbleUPnPBaseApplication.getInstance2().getString(R.string.audio_cast_not_available), reason);
            sendError(response, 404, message, true);
            return;
        }

        String uri = request.getPathInfo();

        // getPathInfo "/stream.wav" splits into ["", "stream.wav"] (no renderer id), and
        // "/ID/stream_48000.wav" splits into ["", "ID", "stream_48000.wav"]; any other count is
        // rejected.
        String[] parts = uri.split("/");
        String rendererId;
        String fileName;

        if (parts.length == 2) {
            rendererId = null;
            fileName = parts[1];
        } else if (parts.length == 3) {
            rendererId = parts[1];
            fileName = parts[2];
        } else {
            sendError(response, 404, "bad request", false);
            return;
        }

        // Once the evaluation timer has fired, every new request is refused with 403 until the
        // flag is cleared.
        if (_evalExpired) {
            sendError(response, 403, BubbleUPnPBaseApplication.getInstance2().getString(R.string.audio_cast_evaluation_expired), true);
            return;
        }
        boolean skipWavHeader = false;

        String rangeReq = request.getHeader("Range");

        if (rangeReq != null) {
            // Only two ranges are accepted: "bytes=44-" asks for everything past the 44-byte WAV
            // header, so the header is not written; "bytes=0-" is the whole stream.
            if (rangeReq.equals("bytes=44-")) {
                skipWavHeader = true;
                log.info("Audio Cast: skipping WAV header");
            } else if (rangeReq.equals("bytes=0-")) {
                // whole stream requested: nothing to skip
            } else {
                response.setHeader("Accept-Ranges", "none");

                String featureReq = request.getHeader("getcontentFeatures.dlna.org");
                // Any other range is refused with 416, or with 406 when the client also sent a
                // non-empty getcontentFeatures.dlna.org header.
                sendError(response, org.apache.commons.lang3.StringUtils.isEmpty(featureReq) ? 416 : 406, null, false);
                return;
            }
        }

        boolean head = "HEAD".equals(request.getMethod());
        String extension = CommonUtils.extensionOf(fileName);

        String basename = CommonUtils.baseName(fileName);

        if (!basename.startsWith(REQUEST_FILE_PREFIX)) {
            sendError(response, 404, "bad request", false);
            return;
        }

        // "stream_48000" splits into ["stream", "48000"] and yields 48000. A non-numeric suffix
        // parses to null, which the list never contains, so it gets "bad samplerate: null". Names
        // with no underscore or with several underscores fall back to 44100.
        String[] nameParts = basename.split("_");
        int sampleRate;

        if (nameParts.length == 2) {
            Integer requestedSampleRate = CommonUtils.parseIntOrNull(nameParts[1]);

            if (!validSampleRates.contains(requestedSampleRate)) {
                sendError(response, 404, "bad samplerate: " + requestedSampleRate, false);
                return;
            }
            sampleRate = requestedSampleRate;
        } else {
            sampleRate = 44100;
            log.info(String.format(Locale.US, "unspecified Audio Cast samplerate, using %d", sampleRate));
        }

        int bitsPerSample = 16;
        int channels = 2;
        // 16 bits gives 2 bytes per sample, so one stereo frame is 4 bytes; copyAudio relies on
        // this 4-byte frame.
        int bytesPerSample = bitsPerSample / 8;

        int byteRate = AudioUtils.byteRate(sampleRate, bytesPerSample, channels);
        String mime;
        String contentFeature = null;
        ByteOrder endianness = ByteOrder.LITTLE_ENDIAN;
        long contentLength;

        // L16 has no header and no known length, and its samples are sent big-endian, so copyAudio
        // must swap the little-endian source bytes.
        if ("lpcm".equals(extension)) {
            mime = String.format(Locale.US, "audio/L16;rate=%d;channels=%d", sampleRate, channels);
            contentFeature = "audio/L16";
            contentLength = -1;
            endianness = ByteOrder.BIG_ENDIAN;
        } else if ("wav".equals(extension)) {
            // A WAV GET advertises 0xFFFFFFFF (4294967295) bytes as an effectively endless length,
            // while HEAD leaves the length unknown.
            contentLength = head ? -1 : 0xFFFFFFFFL;
            mime = "audio/wav";
        } else {
            sendError(response, 404, "bad request", false);
            return;
        }

        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Server", ContentDirectoryServiceImpl.SERVER_HEADER);
        response.setHeader("Connection", "close");
        response.setHeader("Accept-Ranges", "none");
        response.setContentType(mime);

        JettyUtils.handleGetContentFeaturesHeader(request, response, contentFeature != null ? contentFeature : mime);

        // A -1 length leaves the length unset. The WAV length does not fit in an int, so it is set
        // only through Jetty's setLongContentLength when the response is a Jetty Response.
        if (contentLength < 0) {
            response.setContentLength((int) contentLength);
        } else if (response instanceof Response) {
            Response baseResponse = (Response) response;
            baseResponse.setLongContentLength(contentLength);
        }


        // HEAD returns after the headers and before the busy check, so it never competes with a
        // running cast.
        if (head) {
            return;
        }

        AudioManager audioManager = (AudioManager) BubbleUPnPBaseApplication.getInstance2().getSystemService(Context.AUDIO_SERVICE);

        // Polls up to 500 times at 10 ms, about 5 s, for a previous cast to release the slot. The
        // lock is held throughout, so concurrent requests queue behind this one.
        synchronized (_busyLock) {
            int timeout = 0;
            while (_busy && timeout < 500) {
                try {
                    Thread.sleep(10);
                    timeout++;
                } catch (InterruptedException e) {
                    log.info("interrupted while waiting for audio cast servlet");
                    return;
                }
            }
            if (_busy) {
                sendError(response, 500, BubbleUPnPBaseApplication.getInstance2().getString(R.string.audio_cast_already_streaming), true);
                return;
            }
            _busy = true;
        }


        try {
            // _abort is cleared only after the slot is taken, so an abort() aimed at the previous
            // cast does not stop this one.
            _abort = false;

            boolean writeWavHeader = "wav".equals(extension) && !skipWavHeader;

            boolean isPS3 = org.jupnp.http.RequestInfo.isPS3Request(request);

            // Buffer lengths are in milliseconds; for requests that isPS3Request flags, the length
            // is raised to at least 10000 ms.
            int bufferLength = AudioCastRendererPrefsActivity.getBufferLength(rendererId);
            if (isPS3) {
                int rendererBufferLength = 10000;
                bufferLength = Math.max(rendererBufferLength, bufferLength);
            }
            // The circular buffer holds one and a half times the buffer length; for example, 2000
            // ms gives room for 3000 ms of audio at byteRate.
            int circularBufferSize = AudioUtils.msecToBytes(3 * bufferLength / 2, byteRate);

            // Music is muted so the device does not play the audio locally while casting; the
            // outer finally unmutes it.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            log.info("muted music audio");
            sendAudioCastStartBroadcast(AudioCastConstants.FIFO_FILE, sampleRate);


            // Each pass builds a fresh buffer and reopens the FIFO, so the stream carries on after
            // the producer ends. Only abort() or an IOException, such as a client disconnect,
            // leaves the loop.
            while (!_abort) {
                CircularByteBuffer circularBuffer = new CircularByteBuffer(circularBufferSize, true);
                ExecutorService executorService = null;

                try {
                    if (writeWavHeader) {
                        // The header's data length is the advertised length minus the 44 header
                        // bytes. It is written only on the first pass, so later passes continue
                        // the same WAV body.
                        org.seamless.util.io.IO.writeBytes(response.getOutputStream(), AudioUtils.createWavHeader(sampleRate, channels, bitsPerSample, contentLength - 44));
                        writeWavHeader = false;
                    }

                    // bufferLength ms of zero bytes are queued first, so the renderer receives
                    // silence at once and the buffer starts with that much latency.
                    int preBufferSize = AudioUtils.msecToBytes(bufferLength, byteRate);
                    byte[] buf = new byte[preBufferSize];
                    circularBuffer.getOutputStream().write(buf);

                    log.info(String.format(Locale.ROOT, "circular buffer size: %d bytes, prebuffered silence: %d bytes (%d ms)", circularBufferSize, preBufferSize, bufferLength));

                    final String finalRendererId = rendererId;
                    // The producer reads _fifoInputStream, which the request thread assigns only
                    // after its own blocking open, so the latch stops the producer from touching
                    // the field before then.
                    final CountDownLatch _fifoOpenSync = new CountDownLatch(1);

                    executorService = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("AudioCastServlet-CircularBuffer"));

                    // the fifo writer is only opened so that opening the consumer side does not block
                    executorService.execute(() -> {
                        FileOutputStream fifoWriter = null;

                        try {
                            OutputStream os = circularBuffer.getOutputStream();
                            byte[] copyBuffer = new byte[COPY_BUFFER_SIZE];

                            byte[] preCopyBuffer = new byte[AudioUtils.msecToBytes(50, byteRate)];

                            log.info("opening audio cast fifo (producer)...");
                            fifoWriter = new FileOutputStream(AudioCastConstants.FIFO_FILE);
                            log.info("opened audio cast fifo (producer), waiting for consumer to unblock");

                            _fifoOpenSync.await();
                            log.info("opened audio cast fifo (producer), unblock done");

                            int noAudioDuration = AudioCastRendererPrefsActivity.getNoAudioDuration(finalRendererId);

                            if (noAudioDuration == 0 && isPS3) {
                                log("Forcing silence streaming on PS3");
                                noAudioDuration = 5; // minutes
                            }

                            // Minutes become milliseconds, so 5 gives 300000 ms. The limit applies
                            // to each quiet period separately, because start is reset on every
                            // wait.
                            int noAudioDurationLeftMs = noAudioDuration * 1000 * 60;

                            while (true) {
                                // With a limit of 0, the wait loop is skipped and the producer
                                // blocks in read until audio or end of stream arrives.
                                if (noAudioDurationLeftMs > 0) {
                                    long start = SystemClock.elapsedRealtime();
                                    boolean writtenInitialSilence = false;

                                    while (_fifoInputStream.available() == 0) {
                                        long dt = SystemClock.elapsedRealtime() - start;
                                        int sleep = 1;

                                        // A quiet period longer than the limit ends the producer;
                                        // its finally closes the FIFO writer and the buffer's
                                        // input stream.
                                        if (dt > noAudioDurationLeftMs) {
                                            log.info(String.format(Locale.US, "reached no audio duration (%d ms)...closing connection", noAudioDurationLeftMs));
                                            return;
                                        } else if (dt > FIFO_NO_INPUT_THRESHOLD_MS) {
                                            if (writtenInitialSilence) {
                                                sleep = 50;
                                                os.write(preCopyBuffer);
                                            } else {
                                                sleep = 1000;
                                                log.info(String.format(Locale.US, "writing silence started...(max: %d mins)", noAudioDuration));
                                                int maxZeroChunkSize = AudioUtils.msecToBytes(2000, byteRate);
                                                byte[] maxZeroChunk = new byte[maxZeroChunkSize];
                                                os.write(maxZeroChunk);
                                                writtenInitialSilence = true;
                                            }
                                        }
                                        SystemClock.sleep(sleep);
                                    }

                                    if (writtenInitialSilence)
                                        log.info("writing silence ended");
                                }

                                // A read of -1 means end of stream, for example after abort() has
                                // closed _fifoInputStream.
                                int len = _fifoInputStream.read(copyBuffer);

                                if (len == -1) {
                                    log.info("circular buffer thread aborted");
                                    return;
                                }

                                os.write(copyBuffer, 0, len);
                            }
                        } catch (InterruptedException e) {
                            log.info("circular buffer thread interrupted");
                        } catch (IOException ex) {
                            log.info("exception in circular buffer thread: " + ex);
                        } finally {
                            IOUtils.closeQuietly(fifoWriter);
                            IOUtils.closeQuietly(circularBuffer.getInputStream());
                        }
                    });

                    log.info("opening audio cast fifo (consumer)...");
                    // Opening the read end blocks until the producer has opened the write end, as
                    // FIFO opens do; the latch is released only after the field is set.
                    this._fifoInputStream = new FileInputStream(AudioCastConstants.FIFO_FILE);
                    log.info("opened audio cast fifo (consumer)");
                    _fifoOpenSync.countDown();

                    // The evaluation timer starts only once audio is actually flowing, and at most
                    // once while _evalStarted stays set.
                    startEvalTimer();

                    log.info(String.format(Locale.ROOT, "copying audio cast stream, chunk size: %d...", COPY_BUFFER_SIZE));
                    InputStream is = circularBuffer.getInputStream();
                    byte[] copyBuffer = new byte[COPY_BUFFER_SIZE];
                    copyAudio(response, is, copyBuffer, endianness);
                    log.info("copying audio cast stream finished");
                } finally {
                    // Closing the buffer's output and the FIFO input makes the producer's reads
                    // end. shutdownNow then interrupts the producer, and the wait bounds how long
                    // cleanup can take.
                    IOUtils.closeQuietly(circularBuffer.getOutputStream());
                    IOUtils.closeQuietly(_fifoInputStream);
                    if (executorService != null) {
                        executorService.shutdownNow();
                        try {
                            log.info("waiting for circular buffer task termination...");
                            // Returning here, on timeout or interruption, still runs the outer
                            // finally, so the stop broadcast, unmute and busy release always
                            // happen.
                            if (!executorService.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                                log.info("waiting for circular buffer task timeouted");
                                return;
                            }
                            log.info("circular buffer task terminated");
                        } catch (InterruptedException e) {
                            log.info("waiting for circular buffer task aborted");
                            return;
                        }
                    }
                    _fifoInputStream = null;
                }
            }
            log.info("exit audio cast copy loop");
        } catch (IOException e) {
            log.info("IOException copying audio cast stream: " + e);
        } finally {
            // Stop broadcast, unmute and busy release run whether the loop ended by abort, error
            // or an early return.
            sendAudioCastStopBroadcast();
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            log.info("unmuted music audio");
            _busy = false;
        }
    }


    /**
     * Drains the buffer into the response in chunks of up to COPY_BUFFER_SIZE bytes. For
     * big-endian output it swaps each 2-byte sample, and it checks the evaluation flag before
     * every write.
     */
    private void copyAudio(HttpServletResponse response, InputStream is, byte[] buffer, ByteOrder endianness) throws IOException {
        int len;

        while ((len = is.read(buffer)) != -1) {
            // pad the chunk to a multiple of 4 bytes
            while (len % 4 != 0) {
                int b = is.read();
                if (b == -1)
                    break;
                buffer[len++] = (byte) (b & 0xFF);
            }

            // The 4-byte padding keeps whole frames, so swapping byte pairs never splits a sample
            // across chunks.
            if (endianness == ByteOrder.BIG_ENDIAN) {
                for (int i = 0; i < len; i += 2) {
                    byte b = buffer[i];
                    buffer[i] = buffer[i + 1];
                    buffer[i + 1] = b;
                }
            }
            if (_evalExpired) {
                String msg = BubbleUPnPBaseApplication.getInstance2().getString(R.string.audio_cast_evaluation_expired);
                BubbleUPnPBaseApplication.getInstance2().showAppToast(msg);
                // Throwing ends the copy; doGet catches the IOException and leaves its loop.
                throw new IOException(msg);
            }
            response.getOutputStream().write(buffer, 0, len);
        }
    }


    private static final String REQUEST_FILE_PREFIX = "stream";

    /**
     * For example, a renderer with UDN U and extension "wav" gives "/cast/U/stream.wav", and a
     * null renderer gives "/cast/stream.wav". No sample rate is added, so doGet uses 44100.
     */
    public static String makePath(AbstractRenderer renderer, String extension) {
        return String.format(Locale.US, "%s/%s%s.%s", CONTEXT_PATH, renderer == null ? "" : renderer.getUDN() + "/", REQUEST_FILE_PREFIX, extension);
    }

    public static final String CONTEXT_PATH = "/cast";

    /**
     * 65536 bytes, used both for FIFO reads in the producer and for response writes.
     */
    private int COPY_BUFFER_SIZE = 64 * 1024;

    /**
     * Set for each pass by the request thread and read by the producer and by abort(); it is null
     * between passes.
     */
    volatile InputStream _fifoInputStream;
    /**
     * True from slot claim until the outer finally; only claimed under _busyLock.
     */
    volatile Boolean _busy = false;
    private final Object _busyLock = new Object();
    volatile boolean _abort;

    /**
     * Sticky, so a receiver registered later still gets the FIFO path, sample rate and native
     * library directory; the intent is kept so the stop can remove it.
     */
    private void sendAudioCastStartBroadcast(File fifo, int samplerate) {
        Intent intent = new Intent(AudioCastConstants.ACTION_AUDIO_CAST_START);
        intent.putExtra("fifo_file", fifo.getPath());
        intent.putExtra("fifo_samplerate", samplerate);
        intent.putExtra("native_lib_dir", BubbleUPnPBaseApplication.getInstance2().getApplicationInfo().nativeLibraryDir);
        // the module can't read the app's private settings: "Logging" goes along
        intent.putExtra(AudioCastConstants.LOGGING_PREF, AudioCastPrefsActivity.getAudioCastEnableLogging(BubbleUPnPBaseApplication.getInstance2()));
        BubbleUPnPBaseApplication.getInstance2().sendStickyBroadcast(intent);
        _lastStickyIntent = intent;
        isStarted = true;
    }

    Intent _lastStickyIntent;

    /**
     * The sticky start is removed before the stop is sent, so late receivers do not see a stale
     * start.
     */
    private void sendAudioCastStopBroadcast() {
        if (_lastStickyIntent != null) {
            BubbleUPnPBaseApplication.getInstance2().removeStickyBroadcast(_lastStickyIntent);
        }

        Intent intent = new Intent(AudioCastConstants.ACTION_AUDIO_CAST_STOP);

        BubbleUPnPBaseApplication.getInstance2().sendBroadcast(intent);

        isStarted = false;
    }


    /**
     * Static flag that mirrors the broadcasts: set on start and cleared on stop.
     */
    static boolean isStarted;

    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Notification errors appear as a toast, others only in the log; a null message is neither
     * shown nor logged, and the status is still sent.
     */
    private void sendError(HttpServletResponse response, int status, String message, boolean notification) throws IOException {
        if (message != null) {
            if (notification)
                BubbleUPnPBaseApplication.getInstance2().showAppToast(message);
            else
                log.warning(message);
        }

        response.sendError(status, message);
    }


    static final List<Integer> validSampleRates = Arrays.asList(11025, 22050, 44100, 48000, 88200, 96000, 176400, 192000);
    private static final Logger log = Logger.getLogger(AudioCastServlet.class.getName());

    /**
     * Does nothing when isFallbackAllowed is true; otherwise it blocks further casts and clears
     * _evalStarted.
     */
    private void expireEvaluation() {
        if (BubbleUPnPBaseApplication.getInstance2().isFallbackAllowed()) {
            return;
        }
        _evalExpired = true;
        _evalStarted = false;
    }

    volatile boolean _evalExpired;
    /**
     * Static, unlike _evalExpired, so one timer covers every instance of the servlet.
     */
    static boolean _evalStarted;

    private void startEvalTimer() {
        if (BubbleUPnPBaseApplication.getInstance2().isFallbackAllowed())
            return;

        if (_evalStarted)
            return;

        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("AudioCastServlet-EvalTimer"));

        // Fires expireEvaluation after 20 minutes (1200000 ms); the delayed task still runs after
        // shutdown, which only lets the thread end once the task is done.
        executor.schedule(this::expireEvaluation, 20 * 60 * 1000, TimeUnit.MILLISECONDS);
        executor.shutdown();
        _evalStarted = true;
    }

    /**
     * Safe to call from another thread: it sets _abort and closes the FIFO input, so the
     * producer's read ends and the copy loop finishes its current pass and exits.
     */
    public void abort() {
        if (_busy) {
            log.info("aborting audio cast...");
            _abort = true;
            IOUtils.closeQuietly(_fifoInputStream);
        } else {
            log.info("not aborting audio cast (not busy)");
        }
    }

    /**
     * Input silence shorter than this, in ms, is tolerated before silence padding starts.
     */
    private static final int FIFO_NO_INPUT_THRESHOLD_MS = 1000;
}
