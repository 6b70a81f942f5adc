package xposedstandin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Xposed module that captures this device's audio output for audio cast (another
 * program, package com.evvera.android.bubbleupnp.xmod): installed, it makes its FIFO in its data
 * folder; on the app's AUDIO_CAST_START broadcast it writes the PCM it is given (16-bit stereo,
 * little-endian) into the FIFO the broadcast names, until the PCM ends or AUDIO_CAST_STOP comes;
 * with the broadcast's "audio_cast_logging" set it logs what it wrote.
 */
public class AudioCastModule extends BroadcastReceiver {
    public static final String PACKAGE = "com.evvera.android.bubbleupnp.xmod";

    private final InputStream pcm;
    private Thread writer;
    /** PCM bytes written into the FIFO so far. */
    public final AtomicLong written = new AtomicLong();

    public AudioCastModule(InputStream pcm) {
        this.pcm = pcm;
    }

    /** Makes the FIFO and listens for the app's start and stop broadcasts. */
    public void install(Context context) throws IOException, InterruptedException {
        File fifo = new File(Environment.getDataDirectory(), "data/" + PACKAGE + "/audiocast");
        fifo.getParentFile().mkdirs();
        if (!fifo.exists() && new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0)
            throw new IOException("mkfifo failed: " + fifo);
        IntentFilter filter = new IntentFilter(PACKAGE + ".AUDIO_CAST_START");
        filter.addAction(PACKAGE + ".AUDIO_CAST_STOP");
        context.registerReceiver(this, filter);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (intent.getAction().endsWith("STOP")) {
            if (writer != null)
                writer.interrupt();
            writer = null;
        } else if (writer == null && intent.getStringExtra("fifo_file") != null) {
            String fifo = intent.getStringExtra("fifo_file");
            boolean logging = intent.getBooleanExtra("audio_cast_logging", false);
            writer = new Thread(() -> {
                byte[] buf = new byte[4096];
                try (OutputStream out = new FileOutputStream(fifo)) {
                    for (int n; !Thread.currentThread().isInterrupted() && (n = pcm.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        written.addAndGet(n);
                    }
                } catch (IOException e) {
                    // the app closed its end
                }
                if (logging)
                    java.util.logging.Logger.getLogger(AudioCastModule.class.getName()).info("audio cast: " + written.get() + " bytes written to " + fifo);
            }, "AudioCastModule");
            writer.start();
        }
    }
}
