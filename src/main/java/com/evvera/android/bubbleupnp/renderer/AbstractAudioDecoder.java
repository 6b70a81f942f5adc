package com.evvera.android.bubbleupnp.renderer;

import android.util.Log;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.CircularByteBuffer;
import app.audio.CommonUtils;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.HttpResponse;

public abstract class AbstractAudioDecoder {

     final private static Logger LOG = Logger.getLogger(AbstractAudioDecoder.class.getName());


    static public class DecoderException extends Exception {
        int errorCode;

        public DecoderException(int errorCode) {
            this.errorCode = errorCode;
        }

        public DecoderException(int errorCode, Throwable cause) {
            super(cause);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * The named formats are checked first, then any audio/L16 type, case-insensitively.
     * isSupported passes a null url, and any DecoderException it sees means unsupported.
     */
    private static AbstractAudioDecoder createDecoder(String contentType, String url) throws DecoderException {

        String format = AudioFormats.getFormatByMime(contentType);
        if (format.equals("FLAC"))
            return new FlacSource(url);

        if (format.equals("WAV"))
            return new WavDecoder(url);

        if (format.equals("M4A"))
            return new AlacAudioSource(url);

        // The full content type is passed on, so parameters such as ";rate=44100;channels=2" reach
        // the decoder.
        if (contentType.toLowerCase(Locale.US).startsWith("audio/l16"))
            return new PcmStreamSource(url, contentType);

        LOG.warning("AbstractAudioDecoder: unmanaged mime-type: " + contentType);
        // Code -1 marks an unsupported MIME type; HTTP errors carry their status code instead.
        throw new DecoderException(-1);
    }

    public static boolean isSupported(String contentType) {
        try {
            createDecoder(contentType, null);
            return true;
        } catch (DecoderException e) {
            return false;
        }
    }

    protected String url;
    protected int sampleRate;
    protected int channels;
    protected int bytesPerSample;
    protected float duration;
    protected long startOffset;

    private boolean seekable;
    private Integer contentLength;

    private HttpGet request;
    private CircularByteBuffer buffer;
    private Future<?> producerFuture;

    public AbstractAudioDecoder(String url) {
        this.url = url;
    }

    private void produce(final InputStream stream) {
        LOG.info("stream producer: started");

        try {
            org.apache.commons.io.IOUtils.copyLarge(stream, buffer.getOutputStream());
        } catch (IOException e) {
            // release() aborts the request while this thread may still be reading, so these
            // exceptions are the expected way the producer ends and are logged at info only.
            if (e instanceof InterruptedIOException || e instanceof SocketException) {
                LOG.info("stream producer: stream closed");
            } else {
                LOG.warning("stream producer error: " + e);
                LOG.severe(Log.getStackTraceString(e));
            }
            // make sure the consuming stream is closed in case of error
            org.apache.commons.io.IOUtils.closeQuietly(buffer.getInputStream());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(buffer.getOutputStream());
            LOG.info("stream producer: terminated");
        }
    }

    public static AbstractAudioDecoder open(String contentType, String url) throws DecoderException {
        AbstractAudioDecoder decoder = createDecoder(contentType, url);
        decoder.open();
        return decoder;
    }

    /**
     * Safe to call repeatedly, and open calls it first. Aborts the request, then handles
     * both buffer ends, then waits up to 5 s for the producer. A timeout or failure is only
     * logged; the buffer reference is dropped either way.
     */
    public void release() {

        if (request != null) {
            request.abort();
            request = null;
        }

        if (buffer != null) {
            org.apache.commons.io.IOUtils.closeQuietly(buffer.getInputStream());
            org.apache.commons.io.IOUtils.closeQuietly(buffer.getOutputStream());
            if (producerFuture != null) {
                try {
                    LOG.info("stream consumer: waiting for producer to terminate...");
                    // The calling thread may carry an interrupt flag; clearing it keeps Future.get
                    // from throwing InterruptedException before it has waited at all.
                    Thread.interrupted(); // clear interrupt
                    producerFuture.get(5000, TimeUnit.MILLISECONDS);
                    LOG.info("stream consumer: done waiting for producer to terminate");
                } catch (Exception e) {
                    LOG.warning("stream consumer: error waiting for producer to terminate: " + e);
                }
                producerFuture = null;
            }

            buffer = null;
        }
    }

    /**
     * Decodes the next chunk of PCM into buffer; -1 at the end of the stream.
     */
    public int read(byte[] buffer) throws IOException {
        return decode(buffer);
    }

    abstract public int decode(byte[] buffer) throws IOException;

    public void close() {
        release();
    }

    /**
     * One second of PCM in bytes; the player uses half of it as its decode buffer.
     */
    public int getBufferSize() {
        return getByteRate();
    }

    /**
     * Seeking reopens the stream at a byte offset, so it needs a server that takes ranges.
     */
    public boolean isReady() {
        return isSeekable();
    }

    public boolean isSeekSupported() {
        return isReady();
    }

    /**
     * Opens the stream again from the current offset, parsing the header anew.
     */
    public void reopen() throws DecoderException {
        open();
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    /**
     * E.g. 44100 Hz * 2 channels * 2 bytes = 176400 bytes per second.
     */
    public int getByteRate() {
        return sampleRate * channels * bytesPerSample;
    }

    public int getChannels() {
        return channels;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * Valid only between openStream and release; afterwards buffer is null.
     */
    protected InputStream getStream() {
        return buffer.getInputStream();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Releases before rethrowing, so a failed decoder holds no connection or thread. Other
     * exceptions become ERROR_IO, keeping the cause.
     */
    protected void handleError(Exception e) throws DecoderException {
        org.seamless.util.Exceptions.restoreInterrupt(e);
        release();

        if (e instanceof DecoderException)
            throw (DecoderException) e;

        throw new DecoderException(AudioTrackMediaPlayer.ERROR_IO, e);
    }

    public boolean isSeekable() {
        return seekable;
    }

    /**
     * Subclasses override it to parse their header after calling it.
     * release() runs first so that reopening never leaves an earlier request or producer thread
     * alive. Any failure releases everything and rethrows through handleError.
     */
    public void open() throws DecoderException {
        try {
            release();

            final InputStream responseStream;
            request = new HttpGet(url);

            // Open-ended range from startOffset, e.g. "bytes=1048576-"; the server then answers
            // 206, which is accepted below.
            if (startOffset > 0) {
                request.setHeader("Range", "bytes=" + startOffset + "-");
            }

            HttpResponse response = BubbleUpnpApp.getInstance().getImageCache().execute(request);

            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200 && statusCode != 206) {
                LOG.warning("Error " + statusCode + " while getting " + url);
                throw new DecoderException(statusCode);
            }

            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new DecoderException(AudioTrackMediaPlayer.ERROR_UNKNOWN);
            }

            Header header = response.getFirstHeader("Accept-Ranges");
            // Decided only on the request from offset 0; ranged reopens keep the earlier value.
            if (startOffset == 0)
                seekable = header != null && header.getValue().toLowerCase(Locale.US).equals("bytes");

            Header contentLengthHeader = response.getFirstHeader("Content-Length");
            if (contentLengthHeader != null && contentLengthHeader.getValue() != null) {
                contentLength = CommonUtils.parseIntOrNull(contentLengthHeader.getValue());
                // Integer.MAX_VALUE is treated the same as a missing length.
                if (contentLength != null && contentLength == Integer.MAX_VALUE)
                    contentLength = null;
            }

            responseStream = entity.getContent();

            buffer = new CircularByteBuffer(4 * 1024 * 1024, true);

            // The length is unknown, so before the producer starts, a quarter of the free space (1
            // MiB on a fresh 4 MiB buffer), or the whole of a shorter stream, is read on the
            // calling thread. open() blocks until then.
            if (contentLength == null) {
                // prebuffer
                int size = buffer.getAvailableSpace() / 4;
                LOG.info(String.format(Locale.ROOT, "prebuffering %d bytes...", size));
                byte[] bytes = new byte[size];
                int read = org.apache.commons.io.IOUtils.read(responseStream, bytes);
                buffer.getOutputStream().write(bytes, 0, read);
                LOG.info("prebuffering done");
            }
            ExecutorService producer = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("AbstractAudioDecoder-Producer"));
            producerFuture = producer.submit(() -> produce(responseStream));
            producer.shutdown();

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Returns only whole frames, so a caller never splits a sample across reads.
     */
    protected int readAligned(byte[] audioData) throws IOException {
        int bytesPerFrame = channels * bytesPerSample;

        // Leaves room for one frame at the end of audioData so completing a partial frame never
        // overruns it. For 16-bit stereo a frame is 4 bytes: a 4096-byte array reads at most 4092,
        // and if 4090 arrive, two single-byte reads bring it to 4092. audioData must be longer
        // than one frame.
        int bytesRead = getStream().read(audioData, 0, audioData.length - bytesPerFrame);
        if (bytesRead == -1) {
            return -1;
        }

        //////////////////// For taking care of incomplete frames
        while (bytesRead % bytesPerFrame != 0) {
            // Completes the trailing frame one byte at a time; a read returning 0 is simply
            // retried.
            int b = getStream().read(audioData, bytesRead, 1);
            if (b == -1) {
                // A partial frame at end of stream is dropped and -1 returned, even if whole
                // frames were read in this call.
                return -1;
            } else if (b == 1) {
                bytesRead++;
            }
        }

        return bytesRead;

    }


    /**
     * Default: no seeking; returns -1.
     */
    public int seek(int seconds) throws DecoderException {
        return -1;
    }
}
