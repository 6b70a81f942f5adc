/*
 * Plays an audio source by decoding it on one background thread and streaming 16-bit PCM into an
 * AudioTrack, behind a MediaPlayer-style interface. prepareAsync starts the decode task. That task
 * opens the decoder, builds the track, posts the prepared callback and then blocks on pauseLatch
 * until start() counts it down. The decode loop reads, optionally converts 24-bit samples to
 * 16-bit and resamples, then writes to the track, checking the volatile paused and seekPosition
 * flags that other threads set. Callbacks are posted through the Handler made in the constructor,
 * and stop() ends the task by interrupting it.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.evvera.android.resampler.Resampler;
import com.google.android.gms.common.util.concurrent.NamedThreadFactory;

import org.jupnp.support.avtransport.AVTransportException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.AudioUtils;
import com.evvera.android.utils.BaseApplication;

public class AudioTrackMediaPlayer implements AudioPlayer, Runnable {
    private static final Logger LOG = Logger.getLogger(AudioTrackMediaPlayer.class.getName());
    /**
     * These codes are passed as the what argument of the error listener, with extra always 0; any
     * unexpected Throwable in the decode task is also reported as ERROR_BUFFER_SIZE.
     */
    public static int ERROR_IO = 1000;
    public static int ERROR_UNKNOWN = 1001;
    public static int ERROR_DECODER_OPEN = 1003;
    public static int ERROR_UNSUPPORTED_CHANNELS = 1004;
    public static int ERROR_UNSUPPORTED_SAMPLERATE = 1005;
    public static int ERROR_BUFFER_SIZE = 1006;
    public static int ERROR_UNSUPPORTED_BITS = 1007;
    public static int ERROR_ALAC_BITDEPTH = 1008;

    private boolean prepared = true;
    /**
     * Whole seconds, rounded up from the decoder's duration; getDuration turns it into
     * milliseconds, so 180.2 seconds becomes 181 and then 181000.
     */
    volatile int duration;
    volatile boolean paused = false;
    volatile boolean started = false;
    /**
     * Whole seconds of audio handed to the track, written only by the decode thread.
     */
    volatile int position;
    /**
     * Pending seek target in whole seconds, where 0 means no seek is pending; seekTo(500)
     * therefore truncates to 0 and never triggers a seek.
     */
    volatile int seekPosition = 0;
    volatile float volume = 1.0f;

    int audioSessionId;
    MediaPlayer.OnCompletionListener onCompletionListener;
    MediaPlayer.OnErrorListener onErrorListener;
    MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    AudioPlayer.PlayerPreparedListener onPreparedListener;
    AudioPlayer nextPlayer;
    String dataSource;
    final String url;
    final boolean remote;

    Handler handler;

    ExecutorService decodeExecutor;
    /**
     * One latch serves both the initial wait before playback and each pause: prepareAsync and
     * pause install a fresh latch, and start counts it down.
     */
    volatile CountDownLatch pauseLatch;
    volatile AudioTrack audioTrack;
    volatile AbstractAudioDecoder decoder;

    public static Integer MAX_SAMPLE_RATE = 48000;

    static {
        MAX_SAMPLE_RATE = 48000;
        boolean isDefault = true;
        for (int samplerate : AudioPlayer.SUPPORTED_SAMPLE_RATES) {
            if (samplerate >= 44100) {
                int bufferSize = AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize > 0) {
                    MAX_SAMPLE_RATE = samplerate;
                    isDefault = false;
                    break;
                }
            } else {
                break;
            }
        }
        LOG.info(String.format(Locale.ROOT, "AudioTrack max samplerate: %d, isDefault: %s", MAX_SAMPLE_RATE, isDefault));
    }

    public static int getMaxSampleRate() {
        return MAX_SAMPLE_RATE;
    }

    public static boolean isSupportedUrl(String source) {
        return AbstractAudioDecoder.isSupported(source);
    }


    /**
     * Handler() binds to the calling thread's Looper, so this must run on a Looper thread, and
     * every listener callback later runs there.
     */
    public AudioTrackMediaPlayer(String url, boolean remote) {
        this.url = url;
        this.remote = remote;
        handler = new Handler();
    }

    protected void notifySeekComplete() {
        if (onSeekCompleteListener == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                onSeekCompleteListener.onSeekComplete(null);
            }
        });
    }



    @Override
    public void reset() {
        // Leaves listeners, volume, seekPosition and the executor as they are; stop clears the
        // executor itself.
        duration = 0;
        position = 0;
        dataSource = null;
        paused = false;
        started = false;
    }

    @Override
    public boolean isRemote() {
        return remote;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    @Override
    public void setNextPlayer(AudioPlayer nextPlayer) {
        this.nextPlayer = nextPlayer;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    @Override
    public int getDuration() {
        return duration * 1000;
    }

    @Override
    public void setOnPreparedListener(AudioPlayer.PlayerPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public int getBitrate() {
        return 0;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void seekTo(int msec) {
        // Truncates to whole seconds, so 90500 becomes 90; the decode loop applies it only after
        // its next read and write.
        this.seekPosition = msec / 1000;
    }

    @Override
    public boolean isReady() {
        AbstractAudioDecoder decoder = this.decoder;

        // Becomes true only once the decode task has opened a seekable decoder; decoder is null
        // before that and again after the task's cleanup.
        return prepared && decodeExecutor != null && (decoder != null && decoder.isSeekSupported());
    }

    @Override
    public void setVolume(float volume) {
        // Reads the volatile field once because the decode thread may null it at any time; the
        // stored volume is applied to a track created later.
        AudioTrack audioTrack = this.audioTrack;

        if (audioTrack != null)
            audioTrack.setStereoVolume(volume, volume);
        this.volume = volume;
    }

    @Override
    public void pause() {
        // The fresh latch must exist before paused is set. Otherwise the decode thread could see
        // the flag, await the old latch that start already counted down, and carry on playing.
        pauseLatch = new CountDownLatch(1);
        paused = true;
    }

    @Override
    public boolean isPlaying() {
        return started && !paused;
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void run() {
        // shutdownNow from stop can interrupt the task before it gets here.
        if (Thread.interrupted()) {
            LOG.info("decode task stopped before being started!");
            return;
        }

        LOG.info("decode task started: " + dataSource);

        int samplerate, bytesPerSample;
        Resampler resampler = null;
        try {
            decoder = AbstractAudioDecoder.open(url, dataSource);
            duration = (int) Math.ceil(decoder.getDuration());

            LOG.info("decoder samplerate: " + decoder.getSampleRate());
            LOG.info("decoder channels: " + decoder.getChannels());
            LOG.info("decoder bytes per sample: " + decoder.getBytesPerSample());
            LOG.info("decoder duration: " + decoder.getDuration());
            LOG.info("seek supported: " + decoder.isSeekSupported());

            boolean convert24To16 = false;
            int channels = decoder.getChannels();
            samplerate = decoder.getSampleRate();
            bytesPerSample = decoder.getBytesPerSample();
            // More than three bytes per sample is rejected. Three bytes are converted to two,
            // except for ALAC sources, which report ERROR_ALAC_BITDEPTH instead.
            if (bytesPerSample > 3) {
                LOG.warning("unsupported bytes per sample: " + bytesPerSample);
                notifyError(ERROR_UNSUPPORTED_BITS);
                return;
            } else if (bytesPerSample == 3) {
                if (decoder instanceof AlacAudioSource) {
                    LOG.warning("bitdepth conversion not supported for ALAC");
                    notifyError(ERROR_ALAC_BITDEPTH);
                    return;
                }
                convert24To16 = true;
                bytesPerSample = 2;
                LOG.info("converting 24 bits to 16 bits");
            }


            int channelConfig;

            switch (channels) {
                case 1:
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
                default:
                    notifyError(ERROR_UNSUPPORTED_CHANNELS);
                    return;
            }

            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

            int probedMinBufferSize = AudioTrack.getMinBufferSize(samplerate, channelConfig, audioEncoding);
            LOG.info("min buffer size (probe): " + probedMinBufferSize);
            // An unsupported rate falls back to a base rate it is a multiple of, and a resampler
            // is created below. For example, 176400 maps to 44100. 96000 leaves 7800 modulo 44100
            // but 0 modulo 48000, so it maps to 48000.
            if (probedMinBufferSize == AudioTrack.ERROR_BAD_VALUE) {
                LOG.warning("unsupported hardware samplerate: " + samplerate);
                if (samplerate % 44100 == 0)
                    samplerate = 44100;
                else if (samplerate % 48000 == 0)
                    samplerate = 48000;
                else {
                    notifyError(ERROR_UNSUPPORTED_SAMPLERATE);
                    return;
                }
            } else if (probedMinBufferSize == AudioTrack.ERROR) {
                notifyError(ERROR_BUFFER_SIZE);
                return;
            }

            // Queried again at the possibly changed rate; this value is only logged, while the
            // track below is sized by targetBufferSize.
            int minBufferSize = AudioTrack.getMinBufferSize(samplerate, channelConfig, audioEncoding);
            LOG.info("target min buffer size: " + minBufferSize);
            LOG.info("target samplerate: " + samplerate);
            LOG.info("target bytes per sample: " + bytesPerSample);

            // Counted at the target rate and output sample size, the same format as the bytes
            // written to the track, so position stays consistent when resampling.
            int bytesPerSecond = AudioUtils.byteRate(samplerate, channels, bytesPerSample);
            LOG.info("target bytes per second: " + bytesPerSecond);

            // Half the decoder's buffer size sets the read chunk, while half a second of output
            // bytes sets the AudioTrack buffer.
            int decoderBufferSize = decoder.getBufferSize() / 2;
            int targetBufferSize = bytesPerSecond / 2;

            LOG.info("target buffer size (500ms): " + targetBufferSize);
            LOG.info("buffer size (500ms): " + decoderBufferSize);

            // A positive session id attaches the track to an existing audio session.
            if (audioSessionId > 0) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelConfig, audioEncoding, targetBufferSize, AudioTrack.MODE_STREAM, audioSessionId);
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelConfig, audioEncoding, targetBufferSize, AudioTrack.MODE_STREAM);
            }
            audioTrack.setStereoVolume(volume, volume);

            // Posted before waiting, so the prepared listener may call start and release the latch
            // below.
            notifyPrepared();

            long startTime = SystemClock.elapsedRealtime();
            LOG.info("waiting...");
            try {
                pauseLatch.await();
            } catch (InterruptedException e) {
                LOG.info("decode task interrupted while waiting for decoding");
                return;
            }
            LOG.info("done waiting");
            // The wait is measured with elapsedRealtime, which keeps counting through device
            // sleep.
            if (SystemClock.elapsedRealtime() - startTime > 1000 * 10) {
                // reopen the decoder after a long wait before playback
                decoder.reopen();
                LOG.info("reopened decoder");
            }

            byte[] buffer = new byte[decoderBufferSize];
            byte[] resampleBuffer = null;
            byte[] conversionBuffer = null;

            audioTrack.play();

            if (samplerate != decoder.getSampleRate()) {
                resampler = new Resampler();
                resampler.open(decoder.getSampleRate(), samplerate, decoder.getChannels());
                // Sized at four times the read chunk for the resampler's output.
                resampleBuffer = new byte[buffer.length * 4];
            }

            if (convert24To16)
                conversionBuffer = new byte[2 * buffer.length/3 + 3];

            int totalBytesWritten = 0;

            LOG.info("decoding...");
            while (true) {
                int read = decoder.read(buffer);
                // A return of -1 ends the stream; the interrupt check follows so stop is noticed
                // once per chunk.
                if (read == -1)
                    break;
                if (Thread.interrupted()) {
                    LOG.info("decode thread interrupted while decoding");
                    return;
                }
                int totalWritten;
                byte[] writebuf = buffer;
                if (convert24To16) {
                    AudioUtils.convert24To16(writebuf, conversionBuffer, read);
                    writebuf = conversionBuffer;
                    // Three input bytes become two, so 3000 bytes read become 2000 to write.
                    read = read * 2 / 3;
                }
                if (resampler == null) {
                    totalWritten = audioTrack.write(writebuf, 0, read);
                } else {
                    int resampledBytes = resampler.process(writebuf, read, resampleBuffer);
                    totalWritten = audioTrack.write(resampleBuffer, 0, resampledBytes);
                }
                totalBytesWritten += totalWritten;
                // For example, at 176400 bytes per second, 400000 bytes written give position 2.
                int totalSecondsWritten = totalBytesWritten / bytesPerSecond;
                if (totalSecondsWritten != position)
                    position = totalSecondsWritten;

                // A pause takes effect only between chunk writes. The finally clears paused even
                // when an interrupt ends the wait.
                if (paused) {
                    audioTrack.pause();
                    LOG.info("paused...");
                    try {
                        pauseLatch.await();
                    } catch (InterruptedException e) {
                        LOG.info("decode task interrupted while paused");
                        return;
                    } finally {
                        paused = false;
                    }
                    LOG.info("unpaused");
                    audioTrack.play();
                }

                // Checked after every chunk, so a seek waits for the current write. Seeks are
                // ignored for decoders without seek support, and their seekPosition stays set.
                if (seekPosition > 0 && decoder.isSeekSupported()) {
                    // Pause then flush drops audio still queued from the old position. The
                    // resampler reset drops its history for the same reason.
                    audioTrack.pause();
                    audioTrack.flush();

                    if (resampler != null)
                        resampler.flush();

                    int newPosition = decoder.seek(seekPosition);

                    audioTrack.play();

                    // A result of -1 keeps the old counters. Otherwise the byte count is rebased
                    // so later position updates continue from the new second.
                    if (newPosition != -1) {
                        totalBytesWritten = newPosition * bytesPerSecond;
                        position = newPosition;
                    }
                    // Cleared and notified whether or not the decoder reported a new position.
                    seekPosition = 0;
                    notifySeekComplete();
                }
            }

            // Drains samples still held in the resampler by feeding it null until it returns no
            // more bytes, stopping early on interrupt.
            if (resampler != null) {
                int i = 0;
                while (true) {
                    int resampledBytes = resampler.resample(null, resampleBuffer);
                    LOG.info(String.format(Locale.ROOT, "flushing resampler (%s), bytes: %d", i++, resampledBytes));
                    audioTrack.write(resampleBuffer, 0, resampledBytes);
                    if (resampledBytes <= 0)
                        break;
                    if (Thread.interrupted())
                        break;
                }
            }

            LOG.info("done decoding: end of stream");
            // Reached only at end of stream; the early returns on interrupt skip completion but
            // still run the cleanup below.
            notifyCompletion();
        } catch (AbstractAudioDecoder.DecoderException e) {
            LOG.warning(Log.getStackTraceString(e));
            LOG.warning(String.format(Locale.ROOT, "failed to open decoder (code: %d, cause: %s)", e.getErrorCode(), e.getCause()));
            notifyError(e.getErrorCode());
        } catch (IOException e) {
            // The stack trace is skipped for InterruptedIOException, the form an interrupted
            // blocking read takes.
            if (!(e instanceof InterruptedIOException))
                e.printStackTrace();
            LOG.warning("I/O error: " + dataSource + ": " + e);
            notifyError(ERROR_IO);
        } catch (Throwable e) {
            BaseApplication.logError(e);
            notifyError(ERROR_BUFFER_SIZE);
        } finally {
            // Runs on every exit path: it closes the resampler and decoder, flushes and releases
            // the track, and resets playback state so isReady and isPlaying turn false.
            if (resampler != null)
                resampler.close();
            if (decoder != null) {
                decoder.close();
                decoder = null;
            }

            if (audioTrack != null) {
                audioTrack.flush();
                //noinspection EmptyCatchBlock
                try {
                    // A NullPointerException from release is swallowed so the rest of the cleanup
                    // still runs.
                    audioTrack.release();
                } catch (NullPointerException ignored) {
                }
                audioTrack = null;
            }

            position = 0;
            paused = false;
            started = false;
            LOG.info("exit decode task");
        }
    }

    @Override
    public void prepareAsync() {
        LOG.info("prepareAsync");
        // Only one decode task runs per executor; stop nulls the executor so a later prepareAsync
        // can start again. The latch is created before execute so the task always has one to
        // await.
        if (decodeExecutor == null) {
            pauseLatch = new CountDownLatch(1);
            decodeExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("AudioTrackMediaPlayer-Decode"));
            decodeExecutor.execute(this);
        } else {
            LOG.warning("decode task already running");
        }
    }

    @Override
    public void start() {
        // Requires a latch from prepareAsync or pause; calling this first fails on a null
        // pauseLatch.
        pauseLatch.countDown();
        started = true;
        paused = false;
    }

    @Override
    public void stop() {
        LOG.info("enter stop");
        if (decodeExecutor != null) {
            // shutdownNow interrupts the decode thread, which exits at its next interrupt check or
            // at an interrupted wait. Fields are reset even if the five-second wait times out.
            decodeExecutor.shutdownNow();

            LOG.info("waiting for decode task to stop...");
            try {
                if (decodeExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS))
                    LOG.info("decode task stopped");
                else
                    LOG.warning("wait for decode task to stop timeouted");
            } catch (InterruptedException e) {
                LOG.warning("interrupted waiting for decode task to stop");
            }
            decodeExecutor = null;

            reset();
        }
        LOG.info("exit stop");
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public int getCurrentPosition() {
        return position * 1000;
    }

    protected void notifyError(final int error) {
        if (onErrorListener == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The MediaPlayer argument is null because no MediaPlayer instance exists.
                onErrorListener.onError(null, error, 0);
            }
        });
    }

    protected void notifyCompletion() {
        if (onCompletionListener == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The next player is started before the completion listener runs. A failure to
                // start it is only logged, and completion is still reported.
                if (nextPlayer != null) {
                    try {
                        nextPlayer.start();
                    } catch (AVTransportException e) {
                        LOG.warning("starting next player failed: " + e);
                    }
                }
                onCompletionListener.onCompletion(null);
            }
        });
    }

    protected void notifyPrepared() {
        if (onPreparedListener == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Passes this player, unlike the other callbacks, which pass null.
                onPreparedListener.onPrepared(AudioTrackMediaPlayer.this);
            }
        });
    }
}
