/*
 * Builds and runs ffmpeg and ffprobe processes and gathers probe information about media inputs.
 * createFFMpegProcessBuilder replaces the first bare "ffmpeg" or "ffprobe" word in a command with
 * a path taken from Config. runFFMPEG and getFFProbeInfoLocal start the process, read its standard
 * output on the calling thread, and submit a ProcessOutputReader to a lazily created shared pool
 * so that its text can be logged on failure. getFFProbeInfo chooses between a header-based LPCM
 * probe, local ffprobe and a cloud probe, and getCachedFFProbeInfo adds a per-key lock and an
 * expiring cache around it. shutdown stops the pool and clears both maps, and getExecutorService
 * throws after that.
 */
package com.evvera.upnp.servlets;

import com.evvera.upnp.bubbleupnpserver.MediaInfo2;
import app.audio.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.AudioUtils;
import app.audio.BitFlags;
import app.audio.ExpiringValue;
import app.audio.CommonUtils;
import app.audio.StopWatch;
import app.audio.ProcessOutputReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.eclipse.jetty.io.EofException;
import org.seamless.util.OS;

public class FFMpegUtils {
    private static final Logger log = Logger.getLogger(FFMpegUtils.class.getName());
    /**
     * Size in bytes of the buffer used for each read in runFFMPEG.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    public static final String FFMPEG_REPLAYGAIN_TRACK = "track";
    public static final String FFMPEG_REPLAYGAIN_ALBUM = "album";
    public static final String FFMPEG_REPLAYGAIN_DROP = "drop";

    public static final String RESAMPLE_HIGH_QUALITY = "20";
    public static final String RESAMPLE_VERY_HIGH_QUALITY = "28";

    /**
     * Set once by shutdown and never reset; getExecutorService checks it under the class lock.
     */
    private static boolean isShutdown = false;
    /**
     * Created on first use by getExecutorService and set back to null by shutdown.
     */
    private static ExecutorService _executorService = null;

    /**
     * Keyed by the same string as probeInfoLock: path, format and the headers' hash code joined
     * with underscores.
     */
    private static Map<String, ExpiringValue<MediaInfo2>> probeInfoCache = new ConcurrentHashMap<String, ExpiringValue<MediaInfo2>>();
    /**
     * The values serve only as monitors. new Integer(0) gives each key its own object, whereas
     * autoboxing 0 would hand every key the same shared instance and serialize all probes.
     */
    private static Map<String, Integer> probeInfoLock = new ConcurrentHashMap<String, Integer>();
    /**
     * 1800 seconds, which is 30 minutes, used when the probed duration gives no positive expiry.
     */
    private static final int PROBE_INFO_CACHE_EXPIRATION_SEC = 1800;

    // presets sorted from highest encoding speed / lower compression efficiency to lower encoding speed / higher compression efficiency
    static private final List<String> x264Presets = Arrays.asList("ultrafast", "superfast", "veryfast", "faster", "fast", "medium", "slow", "slower", "veryslow", "placebo");

    public static int compareX264Presets(String preset1, String preset2) {
        List<String> presetNames = x264Presets;

        // indexOf returns -1 for an unknown name, so it sorts before "ultrafast", and two unknown
        // names compare equal. For example, "fast" (4) against "slow" (6) gives -1.
        int i1 = presetNames.indexOf(preset1);
        int i2 = presetNames.indexOf(preset2);
        if (i1 < i2)
            return -1;
        if (i1 == i2)
            return 0;
        return 1;
    }


    /**
     * Replaces the first element equal to binary and returns false when there is none. On Android
     * both binaries map to the configured ffmpeg executable. Otherwise the binary becomes
     * cwd/binary, and a null cwd leaves just the bare name.
     */
    private static boolean addBinaryPrefix(List<String> cmds, File cwd, String binary) {
        int i = cmds.indexOf(binary);
        if (i == -1)
            return false;

        if (Config.INSTANCE.isAndroid()) {
            cmds.set(i, Config.INSTANCE.getFFmpegExecutable().getPath());
            // The flag goes in at index 1, which is right after the executable when it is the
            // first element.
            if ("ffprobe".equals(binary))
                cmds.add(1, "--ffprobe");
            } else {
            cmds.set(i, new File(cwd, binary).getPath());
        }
        return true;
    }

    public static ProcessBuilder createFFMpegProcessBuilder(List<String> command) {
        // The copy leaves the caller's list untouched and makes set and add work even when the
        // caller passed a fixed-size Arrays.asList list.
        command = new ArrayList<String>(command);

        // getParentFile is null when the configured executable has no directory part.
        File ffmpegPath = Config.INSTANCE.getFFmpegExecutable().getParentFile();

        // ProcessBuilder keeps this list without copying it, so the binary rewrite done below
        // still reaches the builder.
        ProcessBuilder pb = new ProcessBuilder(command);
        if (!OS.checkForWindows()) {
            // run in the ffmpeg directory and refer to the binary relative to it
            if (ffmpegPath != null) {
                pb.directory(ffmpegPath);
                // On Windows this branch is skipped, and the binary is joined to the absolute
                // parent directory instead.
                ffmpegPath = new File(".");
            } else {
                ffmpegPath = null;
            }
        }

        // ffprobe is looked for only when the command contains no "ffmpeg" word.
        if (!addBinaryPrefix(command, ffmpegPath, "ffmpeg"))
            addBinaryPrefix(command, ffmpegPath, "ffprobe");

        return pb;
    }


    public static ProcessBuilder createFFMpegProcessBuilder(String... commandArgs) {
        return createFFMpegProcessBuilder(Arrays.asList(commandArgs));
    }

	// caches probe info per path, format and headers
    // thread safe
    public static MediaInfo2 getCachedFFProbeInfo(String path, String format, Map<String, String> headers, boolean allowFFprobeCloudCall) throws IOException {
        return getCachedFFProbeInfo(path, format, headers, allowFFprobeCloudCall, 0);
    }

    public static MediaInfo2 getCachedFFProbeInfo(String path, String format, Map<String, String> headers, boolean allowFFprobeCloudCall, int timeoutMs) throws IOException {
        MediaInfo2 res = null;
        // For example, path "/music/a.flac", format "flac" and null headers give
        // "/music/a.flac_flac_". Two header maps with equal entries have the same hash code and so
        // share a key.
        String lockKey = String.format("%s_%s_%s", path, format, (headers == null)?"":headers.hashCode());

        try {
            Integer lock;
            // Locking the map makes the get-or-create step atomic, so concurrent callers for one
            // key receive the same monitor.
            synchronized (probeInfoLock) {
                lock = probeInfoLock.get(lockKey);
                if (lock == null)
                    probeInfoLock.put(lockKey, lock = new Integer(0));
            }
            // Calls for the same key run one at a time, so only the first of them probes; calls
            // for different keys proceed in parallel.
            synchronized (lock) {

                // Every call sweeps expired entries from the whole cache. ConcurrentHashMap allows
                // removal while its entry set is being iterated.
                for (Map.Entry<String, ExpiringValue<MediaInfo2>> e : probeInfoCache.entrySet()) {
                    if (e.getValue().isExpired()) {
                        probeInfoCache.remove(e.getKey());
                        log.info(String.format("removed expired cached probe info for %s", e.getKey()));
                    }
                }

                ExpiringValue<MediaInfo2> v = probeInfoCache.get(lockKey);
                if (v == null) {
                    MediaInfo2 mi = getFFProbeInfo(path, format, headers, allowFFprobeCloudCall, timeoutMs);
                    // The expiry in seconds is the media duration truncated, so 245.7 s gives 245
                    // s. A duration of 0 or less falls back to 1800 s, and the value is multiplied
                    // by 1000 for ExpiringValue.
                    int expiration = (int)mi.getFormat().duration;
                    if (expiration <= 0)
                        expiration = PROBE_INFO_CACHE_EXPIRATION_SEC;
                    v = new ExpiringValue<MediaInfo2>(mi, expiration * 1000);
                    probeInfoCache.put(lockKey, v);

                    log.info(String.format(Locale.ROOT, "added cached probe info for %s, expires in %d seconds", lockKey, expiration));
                } else {
                    log.info(String.format("using cached probe info for %s", lockKey));
                }
                res = v.getValue();
            }
        } finally {
            // Runs whether or not the probe succeeded, so probeInfoLock does not keep an entry for
            // every path probed; the cached value stays in probeInfoCache.
            probeInfoLock.remove(lockKey);
        }
        return res;
    }


    /**
     * Synchronized so that only one pool is created. The pool uses cached threads named
     * "FFmpegUtils-N".
     */
    private static synchronized ExecutorService getExecutorService() throws IOException {
        if (isShutdown)
            throw new IOException("FFmpegUtils is shutdown");

        if (_executorService == null) {
            BasicThreadFactory.Builder b = new BasicThreadFactory.Builder();
            b.namingPattern("FFmpegUtils-%d");
            _executorService = Executors.newCachedThreadPool(b.build());
        }
        return _executorService;
    }

    public static MediaInfo2 getFFProbeInfo(final String path, String format, Map<String, String> headers, boolean allowFFprobeCloudCall, int timeoutMs) throws IOException {
        // A timeout of 0 means the configured ffprobe timeout, which is given in seconds.
        if (timeoutMs == 0)
            timeoutMs = Config.INSTANCE.getFFprobeTimeoutSec() * 1000;

        boolean isL16 = "L16".equals(format);
        boolean isL24 = "L24".equals(format);

        MediaInfo2 res = null;
        if (isL16 || isL24) {
            // For L16 or L24 the answer comes from HTTP headers alone; a null result falls through
            // to ffprobe.
            res = getLPCMProbeInfo(isL16?16:24, path, headers, timeoutMs);
            if (res != null)
                return res;
        }

        boolean ffprobeFound = BitFlags.isBitSet(Config.INSTANCE.getFFMPEGCapabilities(), FFMPEGCapabilities.FFPROBE_FOUND);
        if (ffprobeFound) {
            // When local ffprobe is available its exceptions propagate and the cloud probe is not
            // tried.
            return getFFProbeInfoLocal(path, format, headers, timeoutMs, false);
        }
        else if (allowFFprobeCloudCall) {
            log.warning("calling ffprobe in the cloud");
            // Reached only when there is no local ffprobe and the caller allows a cloud call; a
            // null result becomes the IOException below.
            res = Config.INSTANCE.getFFProbeInfoCloud(path, format, headers, timeoutMs);
        }
        if (res == null)
            throw new IOException("cannot get probe info");

        return res;
    }

    /**
     * The parameter named method is the input: it is passed as ffprobe's last argument and to the
     * HTTP seek checks.
     */
    public static MediaInfo2 getFFProbeInfoLocal(String method, String format, final Map<String, String> headers, int timeoutMs, boolean useJsonOutput) throws IOException {
        List<String> cmds = new ArrayList<String>();

        cmds.addAll(Arrays.asList("ffprobe", "-show_format", "-show_streams"));

        if (useJsonOutput)
            cmds.addAll(Arrays.asList("-print_format", "json"));

        // formats for which the stream seekability is checked
        final List<String> seekCheckFormats = Arrays.asList("mp4", "m4v", "m4a", "dff", "dsf", "mpc", "ogg", "opus", "oga", "ogv", "ape", "ts", "mpg");
        boolean seekable;
        boolean altSeekable = false;

        // Seekability is tested over HTTP only for the listed formats or an unknown (null) format;
        // every other format is probed with -seekable 0.
        if ((format == null) || (seekCheckFormats.contains(format))) {
            seekable = HttpUtils.isSeekable(Config.INSTANCE.getHttpClient(), method, headers, timeoutMs);
            if (!seekable) {
	            // For m4a and ogg a second, range-based check runs. Its result goes into
	            // MediaInfo2 but does not change the -seekable argument.
	            List<String> altRangeSeekCandidates = Arrays.asList("m4a","ogg");
	            if (altRangeSeekCandidates.contains(format)) {
	            	altSeekable = HttpUtils.isRangeSeekable(Config.INSTANCE.getHttpClient(), method, timeoutMs);
	            }
	            if (!altSeekable) {
	            	log.warning("unseekable stream for this format: " + format);
	            }
            }
        } else {
            seekable = false;
        }

        cmds.add("-seekable");
        cmds.add(seekable?"1":"0");

        // Placed before the input so that ffprobe applies the headers to it.
        cmds.addAll(getHeadersParam(headers));

        cmds.add(method);

        // The command begins with the bare word "ffprobe", which the builder rewrites to the real
        // binary.
        ProcessBuilder pb = createFFMpegProcessBuilder(cmds);

        final Process p = pb.start();
        log.info(String.format(Locale.ROOT, "ffprobe process started, timeout: %d ms: %s", timeoutMs, CommonUtils.join(cmds, " ")));

        ProcessOutputReader processOutputReader = new ProcessOutputReader(p);
        // The Future lets the failure path below log what the process printed.
        Future<String> processOutputReaderResult = getExecutorService().submit(processOutputReader);

        BasicThreadFactory.Builder b = new BasicThreadFactory.Builder();
        b.namingPattern("getFFProbeInfoLocal-KillProcess");
        // A new single-thread scheduler is created for each call. Calling shutdown right after
        // scheduling still lets the delayed kill task run, because a ScheduledThreadPoolExecutor
        // runs existing delayed tasks after shutdown by default.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(b.build());

        ScheduledFuture<?> killProcessTaskFuture = scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                // Destroying the process ends the read below once it stops producing output.
                p.destroy();
                log.warning("force killed unresponding ffprobe process");
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        scheduledExecutorService.shutdown();

        try {
            // All of standard output is read before waitFor, so a large report cannot fill the
            // pipe and stall ffprobe.
            byte[] data = org.seamless.util.io.IO.readAllBytes(p.getInputStream());
            String js = new String(data, "UTF-8");

            int exitCode = p.waitFor();
            if (exitCode != 0) {
                String errorString = String.format(Locale.ROOT, "ffprobe error exit code=%d", exitCode);
                log.warning(errorString);

                logFfmpegOutput(processOutputReaderResult);

                throw new IOException(errorString);
            }

            log.info("ffprobe finished");

            // useJsonOutput tells MediaInfo2 which of the two output formats the text is in.
            return new MediaInfo2(method, js, useJsonOutput, seekable, altSeekable);

        } catch (InterruptedException e) {
            // InterruptedIOException is an IOException, so callers handle interruption through
            // their existing IOException paths.
            throw new InterruptedIOException("ffprobe interrupted");
        } finally {
            // Runs on every exit path: it cancels the kill timer, destroys the process and closes
            // all three pipes.
            killProcessTaskFuture.cancel(true);
            p.destroy();

            IOUtils.closeQuietly(p.getInputStream());
            IOUtils.closeQuietly(p.getOutputStream());
            IOUtils.closeQuietly(p.getErrorStream());
        }


    }

    /**
     * Returns raw PCM input options only when the served Content-Type is compatible with
     * audio/L16. For example, "audio/L16;rate=48000;channels=1" gives -f s16be -ar 48000 -ac 1,
     * and missing parameters default to 44100 and 2. For other or invalid types the list is empty.
     */
    public static List<String> getFFmpegL16InputArgs(final String path, Map<String, String> headers) throws IOException {
        List<String> args = new ArrayList<String>();

        String mimetype = HttpUtils.getContentType(Config.INSTANCE.getHttpClient(), path, headers);

        try {
            org.jupnp.util.MimeType mime = org.jupnp.util.MimeType.valueOf(mimetype);

            org.jupnp.util.MimeType audioL16 = org.jupnp.util.MimeType.valueOf("audio/L16");
            if (mime.isCompatible(audioL16)) {
                // The rate and channel parameters are copied as text and are not checked as
                // numbers.
                String mimeRate = (String) mime.getParameters().get("rate");
                if (mimeRate == null) {
                    mimeRate = "44100";
                    log.warning("no rate parameter for audio/L16, using 44100");
                }
                String mimeChannels = (String) mime.getParameters().get("channels");
                if (mimeChannels == null) {
                    mimeChannels = "2";
                    log.warning("no channels parameter for audio/L16, using 2");
                }
                args.addAll(Arrays.asList("-f", "s16be", "-ar", mimeRate, "-ac", mimeChannels));
            }
        } catch (IllegalArgumentException e) {
            log.warning(String.format("invalid mime-type: %s: %s", mimetype, e));
        }

        return args;
    }

    public static String getFFmpegTextOuput(String ffmpegCmd) throws IOException, FfmpegExecRetCodeException {
        // The single string is one argument after "ffmpeg", so "-codecs" runs "ffmpeg -codecs".
        return getFFmpegTextOuput(Arrays.asList(ffmpegCmd));
    }

    public static String getFFmpegTextOuput(String ffmpegCmd, List<String> args) throws IOException, FfmpegExecRetCodeException {
        // Copies the arguments and puts the command name in front. Standard output is collected in
        // memory and decoded as UTF-8, and a nonzero exit surfaces as FfmpegExecRetCodeException
        // from runFFMPEG.
        List<String> argsTmp = new ArrayList<String>(args);
        argsTmp.add(0, ffmpegCmd);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            runFFMPEG(argsTmp, baos);
            return 	baos.toString("UTF-8");
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    public static String getFFmpegTextOuput(List<String> args) throws IOException, FfmpegExecRetCodeException {
        return getFFmpegTextOuput("ffmpeg", args);
    }

    public static String getFFmpegVersionString(String ffmpegCmd) throws IOException, FfmpegExecRetCodeException {
        // With no configuration this returns a message string instead of running anything.
        if (Config.INSTANCE == null)
            return "cannot run FFmpeg: Config.INSTANCE is null";
        String retval = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            runFFMPEG(Arrays.asList(ffmpegCmd, "-version"), baos);
            retval = 	baos.toString("UTF-8");
        } finally {
            IOUtils.closeQuietly(baos);
        }

        return retval;
    }

    public static String getFfmpegOutput(Future<String> ffmpegProcessOutputReaderResult) throws InterruptedException {
        String ffmpegOutput = ProcessOutputReader.awaitOutput(ffmpegProcessOutputReaderResult);
        // Adds a header line and blank lines around the collected process output for the log.
        return String.format("ffmpeg output: \n\n%s\n", ffmpegOutput);
    }

    public static List<String> getHeadersParam(Map<String, String> headers) {
        List<String> params = new ArrayList<String>();

        // A null or empty map adds no -headers option. Otherwise every entry becomes "Name:
        // value", and all of them are joined with CRLF into one argument in map iteration order.
        if (headers != null && !headers.isEmpty()) {
            List<String> lines = new ArrayList<String>();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                lines.add(String.format("%s: %s", e.getKey(), e.getValue()));
            }
            params.add("-headers");
            params.add(CommonUtils.join(lines, "\r\n"));
        }
        return params;
    }

    private static MediaInfo2 getLPCMProbeInfo(int bps, String path, Map<String, String> headers, int timeoutMs) throws IOException  {
        // Asks only for Content-Type and Content-Length, without running ffprobe.
        Map<String, String> headersResult = HttpUtils.getHeaders(Config.INSTANCE.getHttpClient(), path, headers, Arrays.asList("Content-Type", "Content-Length"), timeoutMs);

        String mimetypeStr = headersResult.get("Content-Type");
        // A null return at any of these checks lets getFFProbeInfo fall back to ffprobe.
        if (mimetypeStr == null) {
            return null;
        }
        log.info("LPCM Content-Type: " + mimetypeStr);
        org.jupnp.util.MimeType mime = null;
        try {
            mime = org.jupnp.util.MimeType.valueOf(mimetypeStr);
        } catch (IllegalArgumentException e) {
            log.warning("invalid mime-type: " + e);
            return null;
        }

        org.jupnp.util.MimeType audioL16 = org.jupnp.util.MimeType.valueOf("audio/L16");
        // The sample width (2 bytes for L16, 3 for L24) comes from the served MIME type.
        boolean isL16 = mime.isCompatible(audioL16);
        org.jupnp.util.MimeType audioL24 = org.jupnp.util.MimeType.valueOf("audio/L24");
        boolean isL24 = mime.isCompatible(audioL24);
        if (!(isL16 || isL24))
            return null;


        Integer rate = CommonUtils.parseIntOrNull((String) mime.getParameters().get("rate"));
        if (rate == null) {
            log.warning("no rate parameter for LPCM, using 44100");
            rate = 44100;
        }

        Integer channels = CommonUtils.parseIntOrNull((String) mime.getParameters().get("channels"));
        if (channels == null) {
            channels = 2;
            log.warning("no channels parameter for LPCM, using 2");
        }

        // Remains -1.0 when Content-Length is missing or not a number.
        double durationSec = -1.0;

        String contentLength = headersResult.get("Content-Length");
        if (contentLength != null) {
            log.info("LPCM Content-Length: " + contentLength);
            Long length = CommonUtils.parseLongOrNull(contentLength);
            if (length != null) {
                double lengthBytes = length.doubleValue();
                double bps1 = AudioUtils.byteRate(rate, channels, isL16?2:3);

                // The duration is the content length divided by the byte rate computed from rate,
                // channels and sample width.
                durationSec = lengthBytes / bps1;
            }
        }
        log.info(String.format(Locale.US, "LPCM probe info: mime-type=%s, rate=%d, channels=%d, duration=%f", mime, rate, channels, durationSec));

        return new MediaInfo2(path, isL16?16:24, rate, channels, durationSec);
    }

    // logs the ffmpeg output and returns true if it contains DT_HASH or DT_RELASZ
    public static boolean logFfmpegOutput(Future<String> ffmpegProcessOutputReaderResult) throws InterruptedException {
        // Its boolean result decides whether runFFMPEG throws FfmpegExecRetCodeExceptionHaxor
        // instead of the original exception.
        String ffmpegOutput = getFfmpegOutput(ffmpegProcessOutputReaderResult);

        log.warning(ffmpegOutput);

        return ffmpegOutput.contains("DT_HASH") ||
                ffmpegOutput.contains("DT_RELASZ")
               ;
    }

    /**
     * The constructor is package-private, so only code in this package creates these; runFFMPEG
     * throws one for a nonzero exit code.
     */
    public static class FfmpegExecRetCodeException extends IOException {
        FfmpegExecRetCodeException(String msg) {
            super(msg);
        }
    }

    // thrown when the ffmpeg output contains DT_HASH or DT_RELASZ
    public static class FfmpegExecRetCodeExceptionHaxor extends FfmpegExecRetCodeException {
        FfmpegExecRetCodeExceptionHaxor(String msg) {
            // The suffix is " (DT_HASH)" even when only DT_RELASZ was found.
            super(msg + " (DT_HASH)");
        }
    }

    public static long runFFMPEG(List<String> args, OutputStream out) throws IOException, FfmpegExecRetCodeException {
        // Runs with no delay before reading and no skipped bytes.
        return runFFMPEG(args, out, 0, 0);
    }

    public static long runFFMPEG(List<String> args, OutputStream out, int preStartSleepSec, long skipBytes) throws IOException, FfmpegExecRetCodeException  {
        // Counts only bytes read after any skipped bytes; a null out still counts them while
        // discarding the data.
        long total = 0;
        boolean skipped = false;

        StopWatch sw = new StopWatch();

        ProcessBuilder pb = createFFMpegProcessBuilder(args);
        Process p = pb.start();

        String processCmdString = CommonUtils.join(args, " ");

        if (Config.INSTANCE.isVerboseFFMpegRun())
            log.info(String.format("ffmpeg process started: %s", processCmdString));

        ProcessOutputReader processOutputReader = new ProcessOutputReader(p);
        Future<String> processOutputReaderResult = getExecutorService().submit(processOutputReader);

        try {
            byte[] b = new byte[DEFAULT_BUFFER_SIZE];
            int n;

            if (preStartSleepSec > 0) {
                log.warning(String.format(Locale.ROOT, "runFFMPEG: waiting %dms before reading input",  preStartSleepSec));
                Thread.sleep(preStartSleepSec);
            }
            // IOUtils.skip may skip fewer bytes than requested if the stream ends first; skipped
            // bytes are neither written nor counted.
            if (skipBytes > 0) {
                long read = IOUtils.skip(p.getInputStream(), skipBytes);
                log.warning(String.format(Locale.ROOT, "runFFMPEG: skipping %d leading bytes in input",  read));
            }

            while (-1 != (n = p.getInputStream().read(b))) {
                if (out != null)
                    out.write(b, 0, n);
                total += n;
            }

            // waitFor is called only after end of stream. A nonzero exit throws
            // FfmpegExecRetCodeException, which is an IOException, so it is handled by the
            // IOException catch below.
            int exitCode = p.waitFor();
            if (exitCode != 0) {
                String errorString = String.format(Locale.ROOT, "runFFMPEG: ffmpeg error exit code=%d", exitCode);
                throw new FfmpegExecRetCodeException(errorString);
            }

            if (Config.INSTANCE.isVerboseFFMpegRun())
                sw.logElapsed("runFFMPEG: finished ffmpeg process");
        } catch (EofException e) { // output stream closed by remote
            // Jetty's EofException is an IOException, so it must be caught before the general
            // IOException clause. A receiver that closes early ends the run without an exception
            // and with a result of -1.
            skipped = true;
            log.info(String.format("runFFMPEG: finished ffmpeg process (aborted): %s", processCmdString));
        } catch (InterruptedException e) {
            // An interrupt during the delay or waitFor also yields -1 instead of an exception.
            skipped = true;
            log.warning("runFFMPEG: ffmpeg interrupted");
        } catch (IOException e) {
            // This also catches the nonzero-exit exception thrown above. The collected output is
            // logged and, when it contains DT_HASH or DT_RELASZ, the exception is rethrown as the
            // Haxor subclass.
            log.warning(String.format("runFFMPEG: error while running ffmpeg process: %s: %s", processCmdString, e));
            try {
                if (logFfmpegOutput(processOutputReaderResult))
                    throw new FfmpegExecRetCodeExceptionHaxor(e.getMessage());
                // Only an InterruptedException from waiting on the output is caught below; these
                // rethrown IOExceptions leave the method.
                throw e;
            } catch (InterruptedException e1) {
                // interrupted while waiting for the ffmpeg output
                skipped = true;
            }
        } finally {
            if (Config.INSTANCE.isVerboseFFMpegRun())
                log.info(String.format(Locale.ROOT, "runFFMPEG: written %d bytes", total));
            // Runs on every path, including normal completion, so no process or pipe outlives the
            // call.
            p.destroy();

            IOUtils.closeQuietly(p.getInputStream());
            IOUtils.closeQuietly(p.getOutputStream());
            IOUtils.closeQuietly(p.getErrorStream());
        }

        // Returns -1 for an early stop caused by the receiver closing or an interrupt; otherwise
        // returns the number of bytes copied.
        return skipped?-1:total;
    }

    public synchronized static  void shutdown() {
        if (_executorService != null) {
            // shutdownNow interrupts running reader tasks, and later calls to getExecutorService
            // throw because isShutdown is set.
            _executorService.shutdownNow();
            _executorService = null;
        }

        probeInfoCache.clear();
        probeInfoLock.clear();

        isShutdown = true;
    }

}
