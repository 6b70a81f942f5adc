package com.evvera.upnp.servlets;

import com.evvera.upnp.bubbleupnpserver.MediaInfo2;
import com.evvera.upnp.bubbleupnpserver.StreamInfo2;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import app.audio.AudioUtils;
import app.audio.CommonUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Decodes audio to PCM (WAV, L16 or L24) with ffmpeg, for renderers that can't play a format and
 * for the local player. A client first posts FFmpegPCMDecodeParams to /decodeinfo: the source is
 * probed and the answer tells the decoded format and the URL (/decode/ID.EXT) that streams it.
 * /currentdecodeinfo tells what is being streamed for a renderer, and /transcode.EXT?url=
 * (makeTranscodeUrlPath) decodes a URL to 16-bit 44.1 kHz stereo without a first request.
 */
public class FfmpegPCMDecodeServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(FfmpegPCMDecodeServlet.class.getName());

    public static final String CONTEXT_PATH = "/ffmpegpcmdecode";
    public static final String DECODE_INFO_PATH = "/decodeinfo";
    public static final String CURRENT_DECODE_INFO_PATH = "/currentdecodeinfo";
    static final String DECODE_PATH = "/decode/";
    static final String TRANSCODE_PATH = "/transcode.";
    static final int MAX_DECODES = 64;
    static final int MAX_STARTED_DECODES = 16;
    // silence added at the end of a track for renderers that would cut its last samples
    static final String END_OF_TRACK_PADDING_SEC = "1";

    /** What a client asks of a decode. Sample rates of 0 or less mean none. */
    public static class FFmpegPCMDecodeParams {
        public String url;
        /** The item the URL plays, or the URL itself when there is no item. */
        public String itemId;
        /** The source's file extension, helping the probe; may be null. */
        public String ext;
        public Map<String, String> httpHeaders;
        public String rendererUdn;
        /** The renderer's address, so that the decode URL is one it can reach. */
        public String rendererIpAddress;
        public boolean supportsL16;
        public boolean supportsL24;
        public boolean supportsWAV;
        public boolean convert24BitTo16Bit;
        public boolean convertMonoToStereo;
        public boolean downmixMultichannelToStereo;
        public int forcedSamplerate = -1;
        public int maxSamplerate = -1;
        /** The rate used when the probe tells none. */
        public int defaultSamplerate = 44100;
        public boolean padEndOfTrack;
        /** ReplayGain mode: "track", "album", "drop" or null. */
        public String replaygain;
        /** A track gain (dB) to apply instead of the one in the file. */
        public Double forcedTrackGain;
        public Double trackPeak;
        /** The SoX resampler's precision in bits, when the server uses SoX; 0 for none. */
        public int soxResamplePrecision;
        /** An ffmpeg audio filter chain applied last. */
        public String audioFilter;
        /** The trial cut: the decode stops after this many seconds; 0 for none. */
        public int trialDurationSec;
    }

    /** The format a decode gives and where to get it. */
    public static class FFmpegPCMDecodeInfo {
        public String decodeUrl;
        public String contentType;
        public int samplerate;
        public int channels;
        public int bitsPerSample;
        public long bytesPerSecond;
        /** In seconds, null when not known. */
        public Double duration;
        /** The decoded audio differs from the source: resampled, remixed, requantized or gained. */
        public boolean isAudioChanged;
        public boolean hasReplaygainApplied;
        /** The source is a SHOUTcast/Icecast stream. */
        public boolean isShoutcast;
    }

    static class Decode {
        final String id;
        final FFmpegPCMDecodeParams params;
        final FFmpegPCMDecodeInfo info;
        final StreamInfo2 audio;
        final String format;

        Decode(String id, FFmpegPCMDecodeParams params, FFmpegPCMDecodeInfo info, StreamInfo2 audio, String format) {
            this.id = id;
            this.params = params;
            this.info = info;
            this.audio = audio;
            this.format = format;
        }

        boolean matches(String rendererUdnOrUrl, String itemId) {
            boolean rendererOrUrl = rendererUdnOrUrl == null || rendererUdnOrUrl.equals(params.rendererUdn)
                    || rendererUdnOrUrl.equals(info.decodeUrl) || rendererUdnOrUrl.equals(params.url);
            return rendererOrUrl && (itemId == null || itemId.equals(params.itemId));
        }
    }

    private final AtomicInteger nextId = new AtomicInteger();
    private final Map<String, Decode> decodes = new LinkedHashMap<String, Decode>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Decode> eldest) {
            return size() > MAX_DECODES;
        }
    };
    // most recently started first
    private final LinkedList<Decode> startedDecodes = new LinkedList<>();

    /** The path, on a server running this servlet, that decodes url to "wav" or "L16". */
    public static String makeTranscodeUrlPath(String url, String ext) {
        try {
            return String.format("%s%s%s?url=%s", CONTEXT_PATH, TRANSCODE_PATH, ext, URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!DECODE_INFO_PATH.equals(request.getPathInfo())) {
            JettyUtils.sendNotFoundError(response, "unknown path: " + request.getPathInfo());
            return;
        }

        FFmpegPCMDecodeParams params;
        try {
            params = new Gson().fromJson(IOUtils.toString(request.getReader()), FFmpegPCMDecodeParams.class);
        } catch (JsonParseException e) {
            JettyUtils.sendBadRequest(response, "bad decode params: " + e.getMessage());
            return;
        }
        if (params == null || params.url == null) {
            JettyUtils.sendBadRequest(response, "missing url");
            return;
        }

        String host = params.rendererIpAddress == null ? null : Config.INSTANCE.getRoutableServerIpAddressFor(params.rendererIpAddress);
        if (host == null)
            host = request.getLocalAddr();

        Decode decode;
        try {
            decode = createDecode(params, String.format(Locale.ROOT, "http://%s:%d%s", host, request.getLocalPort(), request.getContextPath()));
        } catch (IOException e) {
            JettyUtils.sendInternalError(response, String.format("cannot decode %s: %s", params.url, e.getMessage()));
            return;
        }
        writeJson(response, decode.info);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        if (path == null) {
            JettyUtils.sendNotFoundError(response, "missing path");
            return;
        }

        if (path.equals(CURRENT_DECODE_INFO_PATH)) {
            Decode decode = findStartedDecode(request.getParameter("renderer"), request.getParameter("itemId"));
            if (decode == null) {
                JettyUtils.sendNotFoundError(response, "no decode started");
                return;
            }
            writeJson(response, decode.info);
            return;
        }

        Decode decode;
        if (path.startsWith(DECODE_PATH)) {
            String id = path.substring(DECODE_PATH.length());
            int dot = id.indexOf('.');
            if (dot != -1)
                id = id.substring(0, dot);
            synchronized (decodes) {
                decode = decodes.get(id);
            }
            if (decode == null) {
                JettyUtils.sendNotFoundError(response, "unknown decode: " + id);
                return;
            }
        } else if (path.startsWith(TRANSCODE_PATH)) {
            String url = request.getParameter("url");
            if (url == null) {
                JettyUtils.sendNotFoundError(response, "missing parameter");
                return;
            }
            if (!JettyUtils.requireHttpUrl(response, url))
                return;
            String ext = path.substring(TRANSCODE_PATH.length());
            FFmpegPCMDecodeParams params = new FFmpegPCMDecodeParams();
            params.url = url;
            params.itemId = url;
            params.supportsWAV = "wav".equalsIgnoreCase(ext);
            params.supportsL16 = !params.supportsWAV;
            params.convert24BitTo16Bit = true;
            params.convertMonoToStereo = true;
            params.downmixMultichannelToStereo = true;
            params.forcedSamplerate = 44100;
            try {
                decode = createDecode(params, String.format(Locale.ROOT, "http://%s:%d%s", request.getLocalAddr(), request.getLocalPort(), request.getContextPath()));
            } catch (IOException e) {
                JettyUtils.sendInternalError(response, String.format("cannot decode %s: %s", url, e.getMessage()));
                return;
            }
        } else {
            JettyUtils.sendNotFoundError(response, "unknown path: " + path);
            return;
        }

        streamDecode(request, response, decode);
    }

    private static void writeJson(HttpServletResponse response, Object value) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(new Gson().toJson(value));
    }

    private Decode findStartedDecode(String rendererUdnOrUrl, String itemId) {
        synchronized (startedDecodes) {
            for (Decode decode : startedDecodes) {
                if (decode.matches(rendererUdnOrUrl, itemId))
                    return decode;
            }
        }
        return null;
    }

    /**
     * Probes the source and settles the decoded format: the source's rate (the forced rate if
     * any, no more than the maximum), stereo for mono or multichannel when asked, 24 bits only for
     * a source deeper than 16 bits that may keep them, and WAV unless the client takes only L16/L24.
     */
    Decode createDecode(FFmpegPCMDecodeParams params, String baseUrl) throws IOException {
        MediaInfo2 mediaInfo = FFMpegUtils.getCachedFFProbeInfo(params.url, params.ext, params.httpHeaders, Config.INSTANCE.getAllowCloudFfprobe());
        StreamInfo2 audio = mediaInfo.getFirstAudioStream();
        if (audio == null)
            throw new IOException("no audio stream");

        int sourceSamplerate = audio.sampleRate > 0 ? audio.sampleRate : (params.defaultSamplerate > 0 ? params.defaultSamplerate : 44100);
        int samplerate = params.forcedSamplerate > 0 ? params.forcedSamplerate : sourceSamplerate;
        if (params.maxSamplerate > 0 && samplerate > params.maxSamplerate)
            samplerate = params.maxSamplerate;

        int channels = audio.channels;
        if (channels == 1 && params.convertMonoToStereo || channels > 2 && params.downmixMultichannelToStereo)
            channels = 2;

        // lossy codecs tell no depth: they decode to 16 bits
        int sourceBits = audio.getBitDepth() > 16 ? 24 : 16;
        int bits = sourceBits == 24 && !params.convert24BitTo16Bit ? 24 : 16;

        String format;
        if (params.supportsWAV || !params.supportsL16 && !params.supportsL24) {
            format = "wav";
        } else if (params.supportsL24 && (bits == 24 || !params.supportsL16)) {
            format = "L24";
            bits = 24;
        } else {
            format = "L16";
            bits = 16;
        }

        FFmpegPCMDecodeInfo info = new FFmpegPCMDecodeInfo();
        info.samplerate = samplerate;
        info.channels = channels;
        info.bitsPerSample = bits;
        info.bytesPerSecond = AudioUtils.byteRate(samplerate, channels, bits / 8);
        info.contentType = "wav".equals(format) ? "audio/wav" : AudioUtils.buildPcmMimeType(bits, samplerate, channels);
        info.hasReplaygainApplied = getReplayGainFilter(params, audio) != null;
        info.isAudioChanged = samplerate != sourceSamplerate || channels != audio.channels || bits != sourceBits
                || info.hasReplaygainApplied || params.audioFilter != null;
        info.isShoutcast = mediaInfo.getHasIcy();
        double duration = mediaInfo.getDuration();
        if (params.trialDurationSec > 0 && (duration <= 0 || duration > params.trialDurationSec))
            duration = params.trialDurationSec;
        info.duration = duration > 0 ? duration : null;

        String id = String.valueOf(nextId.incrementAndGet());
        info.decodeUrl = String.format("%s%s%s.%s", baseUrl, DECODE_PATH, id, format.toLowerCase(Locale.ROOT));

        Decode decode = new Decode(id, params, info, audio, format);
        synchronized (decodes) {
            decodes.put(id, decode);
        }
        log.info(String.format(Locale.ROOT, "decode %s: %s (%s, %d Hz, %d ch, %d bits) => %s", id, params.url,
                audio.codecName, audio.sampleRate, audio.channels, audio.getBitDepth(), info.contentType));
        return decode;
    }

    /**
     * The volume filter applying ReplayGain: the forced track gain (kept under the peak), or the
     * gain tagged in the file; null when none applies.
     */
    static String getReplayGainFilter(FFmpegPCMDecodeParams params, StreamInfo2 audio) {
        boolean apply = FFMpegUtils.FFMPEG_REPLAYGAIN_TRACK.equals(params.replaygain) || FFMpegUtils.FFMPEG_REPLAYGAIN_ALBUM.equals(params.replaygain);
        if (!apply)
            return null;
        if (params.forcedTrackGain != null) {
            double gain = params.forcedTrackGain;
            if (params.trackPeak != null && params.trackPeak > 0)
                gain = Math.min(gain, -20 * Math.log10(params.trackPeak));
            return String.format(Locale.ROOT, "volume=%.2fdB", gain);
        }
        if (audio.hasReplayGain())
            return "volume=replaygain=" + params.replaygain;
        return null;
    }

    /**
     * The ffmpeg arguments decoding the source from seekPosSec, stopping at the trial duration.
     * Returns null when the seek position is past the trial cut.
     */
    static List<String> getDecodeArgs(Decode decode, int seekPosSec) {
        FFmpegPCMDecodeParams params = decode.params;
        FFmpegPCMDecodeInfo info = decode.info;

        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.addAll(FFMpegUtils.getHeadersParam(params.httpHeaders));
        if (seekPosSec > 0)
            args.addAll(Arrays.asList("-ss", String.valueOf(seekPosSec)));
        args.addAll(Arrays.asList("-i", params.url, "-map", String.format(Locale.ROOT, "0:%d", decode.audio.index), "-vn"));

        List<String> filters = new ArrayList<>();
        String replayGainFilter = getReplayGainFilter(params, decode.audio);
        if (replayGainFilter != null)
            filters.add(replayGainFilter);
        if (params.soxResamplePrecision > 0 && Config.INSTANCE.getUseSoxResampler() && info.samplerate != decode.audio.sampleRate)
            filters.add(String.format(Locale.ROOT, "aresample=%d:resampler=soxr:precision=%d", info.samplerate, params.soxResamplePrecision));
        if (params.padEndOfTrack)
            filters.add("apad=pad_dur=" + END_OF_TRACK_PADDING_SEC);
        if (params.audioFilter != null)
            filters.add(params.audioFilter);
        if (!filters.isEmpty())
            args.addAll(Arrays.asList("-af", CommonUtils.join(filters, ",")));

        args.addAll(Arrays.asList("-ac", String.valueOf(info.channels), "-ar", String.valueOf(info.samplerate)));
        switch (decode.format) {
            case "wav":
                // a plain 44-byte header, without the encoder tag
                args.addAll(Arrays.asList("-c:a", info.bitsPerSample == 24 ? "pcm_s24le" : "pcm_s16le", "-fflags", "+bitexact", "-f", "wav"));
                break;
            case "L24":
                args.addAll(Arrays.asList("-c:a", "pcm_s24be", "-f", "s24be"));
                break;
            default:
                args.addAll(Arrays.asList("-c:a", "pcm_s16be", "-f", "s16be"));
                break;
        }

        if (params.trialDurationSec > 0) {
            int remainingSec = params.trialDurationSec - Math.max(seekPosSec, 0);
            if (remainingSec <= 0)
                return null;
            args.addAll(Arrays.asList("-t", String.valueOf(remainingSec)));
        }
        args.add("-");
        return args;
    }

    private void streamDecode(HttpServletRequest request, HttpServletResponse response, Decode decode) throws IOException {
        Integer seekPosSec = CommonUtils.parseIntOrNull(request.getParameter("seekPosSec"));
        List<String> args = getDecodeArgs(decode, seekPosSec == null ? 0 : seekPosSec);
        if (args == null) {
            JettyUtils.sendError(response, 416, "seek position past the trial duration");
            return;
        }

        response.setContentType(decode.info.contentType);
        response.setHeader("Accept-Ranges", "none");
        response.setHeader("Connection", "close");
        response.setHeader("Cache-Control", "no-cache");
        JettyUtils.handleGetContentFeaturesHeader(request, response, decode.info.contentType);

        if ("HEAD".equals(request.getMethod()))
            return;

        synchronized (startedDecodes) {
            startedDecodes.remove(decode);
            startedDecodes.addFirst(decode);
            if (startedDecodes.size() > MAX_STARTED_DECODES)
                startedDecodes.removeLast();
        }

        try {
            Config.INSTANCE.startPreventSleeping();
            FFMpegUtils.runFFMPEG(args, response.getOutputStream());
        } finally {
            Config.INSTANCE.stopPreventSleeping();
        }
    }
}
