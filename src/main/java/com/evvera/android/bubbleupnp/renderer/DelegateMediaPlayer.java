/*
 * Wraps an android.media.MediaPlayer behind AudioPlayer, passing most calls straight through, and
 * adds static probes that decide whether the platform can play a stream. isFlacSupported and
 * isWavSupported open an AbstractAudioDecoder only to read sample rate, channels and sample size.
 * They then ask testWavSupport, which plays a 50 ms WAV generated by the local media server on a
 * private Looper thread and caches the verdict per format. Backend detection makes a throwaway
 * MediaPlayer connect to a local socket and inspects the request text. backendType, userAgent and
 * supportCache are static, so their values are shared by every instance.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.LocalMediaServer;
import com.evvera.android.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class DelegateMediaPlayer implements AudioPlayer {

    final private static Logger LOG = Logger.getLogger(DelegateMediaPlayer.class.getName());
    final private static int MEDIAPLAYER_BACKEND_STAGEFRIGHT = 0;

    final private static int MEDIAPLAYER_BACKEND_OPENCORE = 1;

    final private static int MEDIAPLAYER_BACKEND_UNKNOWN = 2;

    final private static int MEDIAPLAYER_BACKEND_NOT_DETECTED = -1;
    /**
     * Written by the detection server thread and read by the thread running detectBackend, so it
     * is volatile.
     */
    private volatile int localPort;

    /**
     * Static, so a detected backend applies to every later instance; isReady reports false while
     * it equals MEDIAPLAYER_BACKEND_OPENCORE.
     */
    private static int backendType = MEDIAPLAYER_BACKEND_STAGEFRIGHT;

    private final static String WAV_TEST_ENDPOINT = "/genwav";

    /**
     * Holds the whole matching request line, header name included, and is only logged.
     */
    private static String userAgent = "Unknown";

    final String url;
    final long createdAt;

    /**
     * Each wrapper owns its MediaPlayer from construction; release() and reset() act on this
     * instance.
     */
    MediaPlayer player = new MediaPlayer();

    private boolean seekSupported = true;
    private int videoWidth = 0;
    final boolean remote;

    DelegateMediaPlayer(String url, boolean remote) {
        this.url = url;
        this.remote = remote;
        createdAt = SystemClock.elapsedRealtime();
        // setAudioAttributes exists only from API 21, so older releases fall back to the legacy
        // stream type.
        if (AppUtils.isLollipopOrLater()) {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            player.setAudioAttributes(aa);
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // Detection runs only while backendType holds MEDIAPLAYER_BACKEND_NOT_DETECTED, and it
        // blocks the constructor for up to two 500 ms waits.
        if(backendType == MEDIAPLAYER_BACKEND_NOT_DETECTED) {
            detectBackend();
        }
    }

    private void runDetectionServer(final CountDownLatch serverStarted, CountDownLatch connectionDone) {
        try {
            // Port 0 binds an ephemeral port; it is published to localPort before serverStarted is
            // released so detectBackend can build its URL.
            ServerSocket serverSocket = new ServerSocket(0);
            localPort = serverSocket.getLocalPort();
            serverStarted.countDown();

            Socket client = serverSocket.accept();
            LOG.info("accepted connection");
            InputStream inputStream = client.getInputStream();
            final int BUFFER_SIZE = 2048;
            int bytesRead = -1;
            byte buffer[] = new byte[BUFFER_SIZE];
            // Only the first read that returns data, at most 2048 bytes, is inspected, so the
            // markers and headers must arrive in that chunk.
            while (bytesRead <= 0) {
                bytesRead = inputStream.read(buffer);
            }

            String request = new String(buffer, 0, bytesRead);
            // If neither marker appears, backendType keeps its previous value.
            if (request.contains("stagefright")) {
                backendType = MEDIAPLAYER_BACKEND_STAGEFRIGHT;
            } else if (request.contains("OpenCORE")) {
                backendType = MEDIAPLAYER_BACKEND_OPENCORE;
            }
            // Splitting on newline alone leaves any trailing carriage return on each line, and the
            // match is case-insensitive, so userAgent keeps text such as the header name and that
            // return.
            for (String line : request.split("\n")) {
                if (line.toLowerCase(Locale.US).startsWith("user-agent"))
                    userAgent = line;
            }


            client.close();
            serverSocket.close();
        } catch (IOException e) {
            LOG.warning(e.toString());
        } finally {
            // Counted down on every path, including an IOException, so detectBackend's second wait
            // is never held longer than its timeout.
            connectionDone.countDown();
        }
    }

    private void detectBackend() {
        final CountDownLatch serverStarted = new CountDownLatch(1);
        final CountDownLatch connectionDone = new CountDownLatch(1);
        ExecutorService executor = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("DelegateMediaPlayer-DetectBackend"));
        executor.submit(() -> runDetectionServer(serverStarted, connectionDone));

        LOG.info("waiting for socket port...");
        try {
            // If the port is not published within 500 ms, or the wait is interrupted, the URL is
            // built from whatever localPort holds at that moment.
            serverStarted.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            String url = String.format(Locale.US, "http://127.0.0.1:%d/", localPort);
            LOG.info("connecting to " + url);

            mediaPlayer.setDataSource(url);
            // prepareAsync makes the probe player issue the HTTP request the detection server
            // reads; the probe is released without ever playing.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LOG.warning(e.toString());
            mediaPlayer.release();
            return;
        }

        LOG.info("waiting for connection to finish...");
        try {
            connectionDone.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }

        LOG.info("connection finished");
        // Stays empty for MEDIAPLAYER_BACKEND_NOT_DETECTED, since no case matches it.
        String backendName = "";
        switch (backendType) {
            case MEDIAPLAYER_BACKEND_STAGEFRIGHT:
                backendName = "Stagefright";
                break;
            case MEDIAPLAYER_BACKEND_OPENCORE:
                backendName = "OpenCORE";
                break;
            case MEDIAPLAYER_BACKEND_UNKNOWN:
                backendName = "Unknown";
                break;
        }
        LOG.info("MediaPlayer backend is " + backendName + ", " + userAgent);
        mediaPlayer.release();
    }

    /**
     * Looks only at track 0 and accepts it when its MIME type starts with audio/; the extractor is
     * released in finally, so the early return for zero tracks releases it too.
     */
    public static boolean isOggAudioSupported(String url) {

        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(url);
            int trackCount = extractor.getTrackCount();
            if(trackCount == 0) {
                LOG.info("isOggAudioSupported: no track found");
                return false;
            }
            MediaFormat format = extractor.getTrackFormat(0);

            String mime = format.getString(MediaFormat.KEY_MIME);
            LOG.info("isOggAudioSupported: " + mime);
            return mime != null && mime.startsWith("audio/");
        } catch (IOException e) {
            LOG.warning("isOggAudioSupported failed: " + e);
            return false;
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    public static boolean isFlacSupported(AndroidUpnpService service, String url) {
        FlacSource flacDecoder = null;

        try {
            // The cast relies on createDecoder returning a FlacSource for this MIME type; open()
            // starts an HTTP request and a producer thread, which the finally block releases on
            // every path.
            flacDecoder = (FlacSource) AbstractAudioDecoder.open("audio/x-flac", url);
            if (!flacDecoder.isGapless())
                LOG.warning("FLAC is not subset compliant");
            // Bits are derived from bytes: 3 bytes per sample gives 24, so a 96 kHz stereo stream
            // is tested as 96000_2_24.
            if (!testWavSupport(service, flacDecoder.getSampleRate(), flacDecoder.getChannels(), flacDecoder.getBytesPerSample() * 8)) {
                LOG.warning("FLAC not supported by platform: failed isWAVSupported");
                return false;
            }

            // A stream that is not subset compliant is rejected before KitKat or on Samsung
            // devices; elsewhere it passes with only the earlier warning.
            if (!flacDecoder.isGapless() && (!AppUtils.isKitKatOrLater() || AppUtils.isSamsungDevice())) {
                LOG.warning("FLAC not supported by platform: not subset compliant and either pre-KitKat or Samsung");
                return false;
            }

            // Before KitKat only 8 or 16 bit mono or stereo passes; for example 24-bit stereo or
            // 16-bit 6-channel returns false.
            if (!AppUtils.isKitKatOrLater() && (flacDecoder.getBytesPerSample() > 2 || flacDecoder.getChannels() > 2)) {
                LOG.warning(String.format(Locale.ROOT, "FLAC not supported by platform on pre-KitKat: bytesPerSample=%d channels=%d",
                        flacDecoder.getBytesPerSample(), flacDecoder.getChannels()));
                return false;
            }
        } catch (AbstractAudioDecoder.DecoderException e) {
            LOG.warning("FLAC not supported by platform: error opening: " + e);
            return false;
        } finally {
            if (flacDecoder != null) {
                flacDecoder.release();
            }
        }

        return true;
    }

    /**
     * Same checks as the FLAC probe without the subset test; the decoder is opened only to read
     * its format and is always released in finally.
     */
    public static boolean isWavSupported(AndroidUpnpService service, String url) {
        AbstractAudioDecoder wavDecoder = null;
        try {
            wavDecoder = AbstractAudioDecoder.open("audio/x-wav", url);
            if (!testWavSupport(service, wavDecoder.getSampleRate(), wavDecoder.getChannels(), wavDecoder.getBytesPerSample() * 8)) {
                LOG.warning("WAV not supported by platform: failed isWAVSupported");
                return false;
            }
            if (!AppUtils.isKitKatOrLater() && (wavDecoder.getBytesPerSample() > 2 || wavDecoder.getChannels() > 2)) {
                LOG.warning(String.format(Locale.ROOT, "WAV not supported by platform: bytesPerSample=%d channels=%d",
                        wavDecoder.getBytesPerSample(), wavDecoder.getChannels()));
                return false;
            }
        } catch (AbstractAudioDecoder.DecoderException e) {
            LOG.warning("WAV not supported by platform: error opening: " + e);
            return false;
        } finally {
            if (wavDecoder != null) {
                wavDecoder.release();
            }
        }

        return true;
    }

    /**
     * A plain HashMap shared by all callers; access goes only through the static synchronized
     * testWavSupport.
     */
    static Map<String, Boolean> supportCache = new HashMap<>();

    /**
     * Keyed by format, for example 44100_2_16. The verdict starts as true, stays true on Xiaomi
     * devices or when no local media server is available, and is cached in every case, so later
     * calls with the same format skip the test. Being synchronized, a concurrent caller may block
     * for the full 5 s timeout.
     */
    static synchronized boolean testWavSupport(AndroidUpnpService service, final int sampleRate, final int channels, final int bitsPerSample) {
        String key = String.format(Locale.ROOT, "%d_%d_%d", sampleRate, channels, bitsPerSample);
        Boolean supported = supportCache.get(key);
        String testLabel = String.format(Locale.ROOT, "WAV test: samplerate=%d, channels=%d, bitsPerSample=%d", sampleRate, channels, bitsPerSample);
        boolean fromCache = false;
        if (supported == null) {
            supported = true;

            if (AppUtils.isXiaomiDevice()) {
                LOG.warning(String.format("%s: force supported for Xiaomi", testLabel));
            } else {
                if (service.isLocalMediaServerAvailable()) {
                    supported = false;
                    LOG.info(String.format("%s: start", testLabel));
                    ExecutorService executor = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("DelegateMediaPlayer-WAVTest"));
                    WavTestTask wavTestTask = new WavTestTask(service.getLocalMediaServer(), sampleRate, channels, bitsPerSample, testLabel);
                    Future<Boolean> future = executor.submit(wavTestTask);

                    try {
                        // Waits at most 5 s for the playback test; a false result means
                        // WavTestTask saw an error callback or an exception.
                        boolean success = future.get(5000, TimeUnit.MILLISECONDS);
                        if (success) {
                            LOG.info(String.format("%s: OK", testLabel));
                            supported = true;
                        } else {
                            LOG.warning(String.format("%s: KO", testLabel));
                        }
                    } catch (ExecutionException | TimeoutException | InterruptedException e) {
                        LOG.warning(String.format("%s: exception running test: %s", testLabel, e));
                        // future.cancel only interrupts the thread, which does not end
                        // Looper.loop, so the task's own cancel quits its looper and lets call()
                        // release the MediaPlayer.
                        future.cancel(true);
                        wavTestTask.cancel();
                        // Only a timeout counts as supported; an execution failure or interrupt
                        // counts as unsupported.
                        supported = e instanceof TimeoutException;
                    } finally {
                        // Lets the single worker thread end once the task returns.
                        executor.shutdown();
                    }

                } else {
                    LOG.warning(String.format("%s: failed to start local media server, cannot perform test", testLabel));
                }
            }
        } else {
            fromCache = true;
        }

        LOG.info(String.format(Locale.ROOT, "%s result: supported=%s, from cache=%s", testLabel, supported, fromCache));
        supportCache.put(key, supported);
        return supported;
    }

    /**
     * Runs on its own executor thread with a Looper, so the MediaPlayer it creates delivers
     * completion and error callbacks on that thread while call() sits in Looper.loop. call()
     * returns once the looper quits, after completion, after an error that leads to completion, or
     * after cancel().
     */
    static class WavTestTask implements Callable<Boolean>, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
        final LocalMediaServer server;
        final int sampleRate;
        final int channels;
        final int bitsPerSample;
        final String label;
        private boolean failed = false;
        /**
         * Written by the test thread in call() and read by cancel() on the waiting thread, hence
         * volatile.
         */
        private volatile Looper testLooper;

        WavTestTask(LocalMediaServer server, int sampleRate, int channels, int bitsPerSample, String label) {
            this.server = server;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitsPerSample = bitsPerSample;
            this.label = label;
        }

        @Override
        public Boolean call() {
            // Must precede creating the MediaPlayer so its callbacks are dispatched to this
            // thread's looper.
            Looper.prepare();
            testLooper = Looper.myLooper();
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

            // For 44100 Hz stereo 16-bit this asks for
            // /genwav/?samplerate=44100&channels=2&bitsPerSample=16&durationMs=50 on the local
            // media server.
            String genWavUrl = server.getUrl(String.format(Locale.ROOT, "%s/?samplerate=%d&channels=%d&bitsPerSample=%d&durationMs=%d", WAV_TEST_ENDPOINT, sampleRate, channels, bitsPerSample, 50));
            try {
                mediaPlayer.setDataSource(genWavUrl);
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Blocks until a callback or cancel() quits the looper; an exception thrown
                // earlier skips the loop and marks the test failed.
                Looper.loop();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                LOG.warning(String.format("%s: failed: %s", this.label, e));
                failed = true;
            } finally {
                mediaPlayer.release();
            }
            // True only when neither an exception nor onError set failed.
            return !failed;
        }

        /**
         * Quits the Looper of the thread running call(), if it has one yet.
         */
        public void cancel() {
            // Reads the volatile once so the null check and quit() act on the same value; before
            // call() has prepared its looper this does nothing.
            Looper looper = testLooper;
            if (looper == null)
                return;
            LOG.warning(String.format("%s: cancelling wav test", label));
            looper.quit();
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            LOG.info(String.format("%s: completion", label));
            // Handler() binds to the looper of this callback's thread, the test thread; posting
            // defers quitting until the callback has returned. quitSafely lets messages already
            // due run first, while quit drops every pending message.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isGestureNavigation())
                        Looper.myLooper().quitSafely();
                    else
                        Looper.myLooper().quit();
                }
            });
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            LOG.warning(String.format(Locale.ROOT, "%s: error: what=%d, extra=%d", label, what, extra));
            failed = true;
            // Returning false makes MediaPlayer follow with onCompletion, which quits the looper,
            // so an error also ends call() with a failed result.
            return false;
        }
    }

    @Override
    public void reset() {
        player.reset();
    }


    @Override
    public boolean isRemote() {
        return remote;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        player.setAudioSessionId(audioSessionId);
    }

    @Override
    public void setNextPlayer(AudioPlayer nextPlayer) {
        // Chaining only works between DelegateMediaPlayer instances; any other AudioPlayer is
        // ignored and the current next player is left as it was.
        if (nextPlayer instanceof DelegateMediaPlayer) {
            DelegateMediaPlayer nextPlayerImpl = (DelegateMediaPlayer) nextPlayer;
            player.setNextMediaPlayer(nextPlayerImpl.player);
        }
    }

    @Override
    public void setDataSource(String uri) throws IOException {
        try {
            player.setDataSource(uri);
        } catch (NullPointerException e) {
            // some ROMs throw a NullPointerException from inside setDataSource()
            if (player == null)
                throw e;

            // After the toast, the failure surfaces as an IOException so callers handle it like
            // any other data-source error.
            AppUtils.showLongToast(BubbleUpnpApp.getInstance(),
                    "MediaPlayer.setDataSource() failed unexpectedly in a way that would normally crash the app (ROM bug ?)");

            throw new IOException("MediaPlayer.setDataSource() failed unexpectedly in a way that would normally crash the app (ROM bug ?)");

        }
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public void setOnPreparedListener(final PlayerPreparedListener listener) {
        // The wrapper is installed even for a null listener and passes this wrapper, not the raw
        // MediaPlayer, to onPrepared.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (listener != null)
                    listener.onPrepared(DelegateMediaPlayer.this);
            }
        });
    }

    /**
     * Milliseconds since boot from SystemClock.elapsedRealtime, so it is unaffected by wall-clock
     * changes.
     */
    public long getCreationTime() {
        return createdAt;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    @Override
    public int getBitrate() {
        return videoWidth;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener);
    }

    @Override
    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    @Override
    public boolean isReady() {
        // False whenever the detected backend is OpenCORE.
        return seekSupported && backendType != MEDIAPLAYER_BACKEND_OPENCORE;
    }

    @Override
    public void setVolume(float volume) {
        try {
            // An IllegalStateException, thrown when the player is in a state that rejects volume
            // changes, is swallowed, making the call a no-op.
            player.setVolume(volume, volume);
        } catch (IllegalStateException ignored) {

        }
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Exposes the wrapped player directly, so callers can change its state without going through
     * this class.
     */
    public  MediaPlayer getMediaPlayer() {
        return player;
    }

    @Override
    public boolean isPlaying() {
        try {
            // A player in an invalid state reports false instead of throwing.
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void release() {
        // After release the wrapped MediaPlayer cannot be reused; reset() is the call that returns
        // it to the idle state.
        player.release();
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }

    public String getUrl() {
        return url;
    }
}
