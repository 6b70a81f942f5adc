/*
 * Shared names and values for the audio-cast module: package and preference names, the bind
 * action, the FIFO location and its default 44100 Hz stereo format, intent extra keys and
 * broadcast action strings.
 */
package com.evvera.android.bubbleupnp.xmod;

import android.os.Environment;

import java.io.File;

public class AudioCastConstants {
    public static final String MODULE_PACKAGE = "com.evvera.android.bubbleupnp.xmod";
    public static final String SHARED_PREF_NAME = "xmod";

    public static final String BIND_SERVICE_ACTION = "BIND_SERVICE";

    /**
     * With the usual "/data" data directory this resolves to
     * /data/data/com.evvera.android.bubbleupnp.xmod, and FIFO_FILE is the "audiocast" file inside
     * it.
     */
    public static final File MODULE_DATA_DIR = new File(String.format("%s/data/%s", Environment.getDataDirectory(), MODULE_PACKAGE));
    public static final File FIFO_FILE = new File(MODULE_DATA_DIR, "audiocast");
    public static final int    DEFAULT_SAMPLERATE = 44100;
    public static final int CHANNEL_COUNT = 2;
    public static final int EVAL_TIME_MS = 1200 * 1000; // 20 minutes

    /**
     * Keys for intent extras carrying the FIFO path, its sample rate and the native library
     * directory.
     */
    public static final String FIFO_FILE_EXTRA = "fifo_file";
    public static final String FIFO_SAMPLERATE_EXTRA = "fifo_samplerate";
    public static final String NATIVE_LIB_DIR_EXTRA = "native_lib_dir";

    /**
     * Actions are prefixed with the module package, e.g.
     * "com.evvera.android.bubbleupnp.xmod.AUDIO_CAST_START".
     */
    public static final String ACTION_PREF_VOLUME_KEYS_CHANGED = String.format("%s.VOLUME_KEYS_CHANGED", MODULE_PACKAGE);
    public static final String ACTION_AUDIO_CAST_START = String.format("%s.AUDIO_CAST_START", MODULE_PACKAGE);
    public static final String ACTION_AUDIO_CAST_STOP = String.format("%s.AUDIO_CAST_STOP", MODULE_PACKAGE);

    public static final String LOGGING_PREF = "audio_cast_logging";
    public static final String EXT_WAV = "wav";
    public static final String EXT_LPCM = "lpcm";
}
