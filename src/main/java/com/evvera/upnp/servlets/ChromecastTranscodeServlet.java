/*
 * Serves an HTTP endpoint that takes a media URL and decides whether the receiver can play it as
 * is, or whether ffmpeg must remux or transcode it first. doGet resolves the URL, probes it with a
 * cached ffprobe call, and passes the result to handleProbeInfo. handleProbeInfo asks
 * getFFMPEGArgs for an ffmpeg argument list, which is built by either the audio path or the video
 * path, then runs ffmpeg and streams its Matroska output to the response. A null argument list
 * means the stream plays directly, so the client is redirected to the original URL. Audio that
 * needs conversion is instead redirected to the PCM decode servlet. Optional GPU encoding and
 * decoding use a static table of hardware decoders, and the instance flag _GPUTranscodingInUse is
 * shared across requests.
 */
package com.evvera.upnp.servlets;

import com.evvera.castv2.utils.CastUtils;
import app.audio.HttpUtils;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.bubbleupnpserver.MediaInfo2;
import com.evvera.upnp.bubbleupnpserver.RendererCapabilities;
import com.evvera.upnp.bubbleupnpserver.StreamInfo;
import com.evvera.upnp.bubbleupnpserver.StreamInfo2;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.BitFlags;
import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;
import app.audio.ImageFormats;
import app.audio.StringTransformer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Instance state, the GPU-in-use flag and the URL encoder, is shared by every request this
 * instance handles, and the decoder table below is shared by all instances.
 */
public class ChromecastTranscodeServlet extends HttpServlet {

	/**
	 * Request attribute set by doGet before it forwards a failed QSV request to itself. Its
	 * presence makes getVideoFFMPEGArgs call setHwAccelParamDisabled on the shared static decoder,
	 * so -hwaccel stays off for that decoder in later requests too. The null check in doGet means
	 * the retry happens at most once per request.
	 */
	public static final String DISABLE_HWACCEL_FFMPEG_ATTR = "disableHwAccel";
	public static final String CONTEXT_PATH = "/chromecast";
	public static final String SERVLET_PATH = "/transcode";
	private static final Logger log = Logger.getLogger(ChromecastTranscodeServlet.class.getName());
	/**
	 * True only while handleProbeInfo is running an ffmpeg process whose arguments contain a GPU
	 * token. doGet polls it to wait for the GPU, and the finally block in handleProbeInfo always
	 * clears it.
	 */
	boolean _GPUTranscodingInUse;
	public static final String FORCE_GPU_TRANSCODING_PARAM = "forceGPUTranscoding";
	public static final String TEST_TRIAL_PARAM = "testTrial";
	/**
	 * Trial limits in seconds. The audio path caps them at half the stream length, and the video
	 * path applies them with -t.
	 */
	public static final int TEST_TRIAL_DURATION_SEC = 20;
	public static final int TRIAL_DURATION_SEC = 600;

    /**
     * Passed through to the Config helpers that rewrite URLs: the NAT loopback fix, the image
     * transcode URL and the proxy URL.
     */
    final StringTransformer _urlEncoder;

    public ChromecastTranscodeServlet(StringTransformer urlEncoder)
    {
        _urlEncoder = urlEncoder;
    }

    /**
     * Matched against either the request's ext parameter or the ffprobe container name.
     * Comma-joined entries match ffprobe format names such as the mp4 family exactly as a single
     * string.
     */
    static final List<String> supportedAudioExts = Arrays.asList(
		"opus", "mp3", "ogg", "m4a", "wav", "flac", "mov,mp4,m4a,3gp,3g2,mj2", "aac"
    );

	/**
	 * ffprobe codec names the receiver can take unchanged. pcm_s24le is still transcoded in the
	 * video path when isChromecastV1 is true.
	 */
	static final List<String> supportedAudioCodecs = Arrays.asList(
		"opus", "mp3", "aac", "vorbis", "flac", "pcm_s16le", "pcm_s24le"
    );

    static final List<String> supportedVideoExts = Arrays.asList(
		"mkv", "webm", "mp4", "m4v", "matroska,webm", "mov,mp4,m4a,3gp,3g2,mj2"
    );

    /**
     * Codecs that may be stream-copied when the client does not send supportsHEVC=true.
     */
    static final List<String> supportedVideoCodecs = Arrays.asList(
		"h264", "vp8"
    );

    /**
     * Copy list used when supportsHEVC=true. vp9 and hevc are then narrowed further by profile and
     * level.
     */
    static final List<String> supportedVideoCodecsHEVC = Arrays.asList(
		"h264", "vp8", "vp9", "hevc"
    );

	/**
	 * In kbit/s, so 10 Mbit/s. It is both the encoder's -b:v target and the copy threshold when
	 * enforceMaxVideoKbits is set.
	 */
	public static final int DEFAULT_MAX_VIDEO_KBITS = 10 * 1000;

	/**
	 * One entry per hardware family and codec pair. Anonymous subclasses override the display
	 * name, add decoder-specific ffmpeg input options, or skip the GPU self-test. With two
	 * constructor arguments, the first is the lookup codec and the second names the ffmpeg
	 * decoder. For example, ("mpeg2video", "mpeg2") is looked up as mpeg2video but runs as
	 * mpeg2_cuvid.
	 */
	static final HwDecoder hwDecoders[] = new HwDecoder[] {
		new VdaDecoder("h264") {

			@Override
			public String getCodecDisplayString() {
				return "H.264";
			}
		},
		new CuvidDecoder("h264") {

			@Override
			public String getCodecDisplayString() {
				return "H.264";
			}
		},
		new CuvidDecoder("mjpeg") {
			// With no test, isUsable returns true for this decoder without running
			// doGPUTranscodeTest.
			@Override
			public boolean canPerformTest() {
				return false;
			}
		},
		new CuvidDecoder("mpeg1video", "mpeg1"),
		new CuvidDecoder("mpeg2video", "mpeg2"),
		new CuvidDecoder("mpeg4"),
		new CuvidDecoder("vc1"),
		new CuvidDecoder("vp8"),
		new CuvidDecoder("vp9") ,
		new CuvidDecoder("hevc") {
			@Override
			public String getCodecDisplayString() {
				return "H.265";
			}
		},
		new QsvDecoder("h264") {
			@Override
			public String getCodecDisplayString() {
				return "H.264";
			}
		},
		new QsvDecoder("hevc") {
			@Override
			public String getCodecDisplayString() {
				return "HEVC";
			}

			// These options are prepended to the ffmpeg input options when this decoder is chosen.
			@Override
			public String[] getFfmpegParams() {
				return new String[] {"-load_plugin", "hevc_hw"};
			}
		},
		new QsvDecoder("mpeg2video", "mpeg2"),
		new QsvDecoder("vc1"),
		new QsvDecoder("vp8"),
		new MediaCodecDecoder("h264"),
		new MediaCodecDecoder("hevc"),
		new MediaCodecDecoder("mpeg2"),
		new MediaCodecDecoder("mpeg4"),
		new MediaCodecDecoder("vp8"),
		new MediaCodecDecoder("vp9")
	};

	/**
	 * Keyed "hwaccel_codec", for example "cuvid_h264" or "qsv_hevc". No two table entries share a
	 * key, so nothing is overwritten. getVideoFFMPEGArgs builds the same key from the chosen
	 * family and the probed codec name.
	 */
	static Map<String, HwDecoder> hwDecodersByHwAccelCodec = new HashMap<>();

	static {
		for (HwDecoder decoder: hwDecoders) {
			hwDecodersByHwAccelCodec.put(String.format("%s_%s", decoder.getHwAccelName(), decoder.getCodecName()), decoder);
		}
	}

	/**
	 * Returns null in both of its outcomes: when the stream can be played directly, the response
	 * is left untouched; when conversion is needed, a redirect is sent. handleProbeInfo tells the
	 * two apart with response.isCommitted(). The only non-null result comes from delegating
	 * multichannel audio to the video path.
	 */
	private List<String> getAudioFFMPEGArgs(HttpServletRequest request, HttpServletResponse response, MediaInfo2 mediaInfo,
			String ext,
			Map<String, String> httpHeaders,
			boolean trialModeFlag
	)  throws IOException {

		// May be null when the request carries no device capabilities, so each use checks for null
		// first.
		CastUtils.CastDeviceCapabilities castDeviceCapabilities = JettyUtils.getCastDeviceCapabilities(request);

		StreamInfo2 stream = mediaInfo.getFirstAudioStream();
		// An explicit ext parameter wins. Otherwise the ffprobe container name is used, which is
		// why the extension lists hold format names too.
		if (ext != null) {
			log.info("input ext: " + ext);
		} else {
			ext = mediaInfo.getFormat().container;
			log.info("input ext (from format): " + ext);
		}

		log.info(String.format(Locale.ROOT, "input: codec: %s, samplerate:%s, bits: %s, channels: %d, ReplayGain: %s", stream.codecName, stream.sampleRate, stream.getBitDepth(), stream.channels, stream.hasReplayGain()));

		String replaygain = request.getParameter("replaygain");
		Double forcedTrackGain = CommonUtils.parseDoubleOrNull(request.getParameter("forcedTrackGain"));

		// Gain is only applied when replaygain is present and not "drop", and a gain exists in the
		// stream tags or in forcedTrackGain. For example, replaygain=track on an untagged file
		// with no forcedTrackGain gives false, so the file can still be played directly.
		boolean transcodeReplaygain = replaygain != null && !"drop".equals(replaygain) && (stream.hasReplayGain() || forcedTrackGain != null);

		boolean supported;
		if (!transcodeReplaygain) {
			supported = supportedAudioCodecs.contains(stream.codecName) && supportedAudioExts.contains(ext);

			// flac in ogg is transcoded
			if (supported && "flac".equals(stream.codecName) && "ogg".equals(ext))
				supported = false;

			// Only counts when there are more than two channels; stereo or mono with the flag set
			// behaves as if it were absent.
			boolean preserveMultichannelAudio = Boolean.valueOf(request.getParameter("preserveMultichannelAudio")) && stream.channels > 2;

			// Supported AAC with 3 to 5 channels on a device where isChromecastV1 is true is
			// played as is, keeping its channels.
			if (supported && preserveMultichannelAudio && "aac".equals(stream.codecName) && stream.channels <= 5 && castDeviceCapabilities != null && castDeviceCapabilities.isChromecastV1()) {
				log.info("audio: aac with channels <= 5.1 and CCv1, preserving multichannel audio");
				return null;
			}

			// Any other preserved multichannel audio goes through the video path, with GPU
			// encoding off, so ffmpeg can keep the channels in Matroska. The PCM decode route
			// below always downmixes to stereo.
			if (preserveMultichannelAudio) {
				log.info("audio: forcing video format due to multichannel");
				return getVideoFFMPEGArgs(request, response, mediaInfo, ext, false, httpHeaders, trialModeFlag);
			}
		} else
			supported = false;

		// Direct play needs a supported codec and container, at most 192 kHz and at most two
		// channels. A supported 6-channel file without preservation falls through and is downmixed
		// by the decoder.
		if (supported && stream.sampleRate <= 192000 && stream.channels <= 2) {
			return null;
		}

		String itemId = request.getParameter("itemId");
		if (itemId != null)
			itemId = BubbleUPnPServer.resolveUrl(itemId);

		// Output is always stereo WAV at up to 192 kHz, since L16 is disabled. Mono is widened and
		// multichannel is downmixed.
		FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params = new FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams();
		params.convert24BitTo16Bit = false;
		params.convertMonoToStereo = true;
		params.downmixMultichannelToStereo = true;
		params.ext = ext;
		params.forcedSamplerate = -1;
		params.itemId = itemId;
		params.maxSamplerate = 192000;
		params.defaultSamplerate = 192000;
		params.padEndOfTrack = true;
		params.replaygain = replaygain;
		params.forcedTrackGain = forcedTrackGain;
		params.trackPeak = CommonUtils.parseDoubleOrNull(request.getParameter("trackPeak"));

		if (Config.INSTANCE.getUseSoxResampler())
			params.soxResamplePrecision = 20;

		params.url = mediaInfo.getSource();
		params.supportsL16 = false;
		params.supportsWAV = true;
		params.rendererUdn = request.getParameter("deviceUDN");
		params.httpHeaders = JettyUtils.getHttpHeadersParam(request);
		// Trial length: test trial gives 20 s; a 300 s track gives 150 s; a 3000 s track gives
		// min(1500, 600) = 600 s; an unknown duration (<= 0) gives 600 s.
		if (trialModeFlag) {
			double streamDurationSec = stream.getDuration();
			if (JettyUtils.getBooleanRequestParameter(request, TEST_TRIAL_PARAM, false)) {
				params.trialDurationSec = TEST_TRIAL_DURATION_SEC;
			} else if (streamDurationSec > 0) {
				params.trialDurationSec = (int) Math.min(streamDurationSec / 2, TRIAL_DURATION_SEC);
			} else
				params.trialDurationSec = TRIAL_DURATION_SEC;
		}

		// Builds a client aimed at this request's own local address and port to get the decode
		// URL. After sendRedirect the response is committed, so the null return below means
		// "handled".
		String url = new BubbleUPnPServer(null, String.format(Locale.ROOT, "http://%s:%d", request.getLocalAddr(), request.getLocalPort()),
				new RendererCapabilities(request.getLocalPort(), true)).getFFmpegPCMDecodeREST().getFFmpegDecodeInfo(params).decodeUrl;

		log.info("sending redirect: " + url);
		response.sendRedirect(url);
		return null;
	}

	/**
	 * Files whose only video is MJPEG, such as embedded cover art, are treated as audio when the
	 * extension is missing or is a known audio format. Anything else takes the video path.
	 */
	private List<String> getFFMPEGArgs(HttpServletRequest request, HttpServletResponse response, MediaInfo2 mediaInfo,
			String ext,
			boolean forceGPUTranscoding,
			Map<String, String> httpHeaders,
			boolean trialModeFlag) throws IOException {
		boolean audioOnly = mediaInfo.hasOnlyMjpegVideo();

		if (audioOnly && (ext == null || AudioFormats.getFormatByExtension(ext) != null)) { // extension not required
			return getAudioFFMPEGArgs(request, response, mediaInfo, ext, httpHeaders, trialModeFlag);
		}

		return getVideoFFMPEGArgs(request, response, mediaInfo, ext, forceGPUTranscoding, httpHeaders, trialModeFlag);
	}

	/**
	 * Describes one ffmpeg hardware decoder. The codec name is the lookup key, the family name
	 * feeds -hwaccel, and the capability bit is tested against the ffmpeg capability mask.
	 * isUsable is a tri-state cache where null means "not yet tested". Instances live in the
	 * static table, so their state persists across requests.
	 */
	public static class HwDecoder {
		final String _codecName;
		final String _hwAccelName;
		final int _hwAccelCapBit;
		String _decoderName;
		String _codecDisplayString;
		Boolean isUsable = null;
		boolean _isHwAccelParamDisabled;

		public HwDecoder(String hwAccelName, int hwAccelCapBit, String codecName) {
			super();
			_codecName = codecName;
			_hwAccelName = hwAccelName;
			_hwAccelCapBit = hwAccelCapBit;
			// makeDecoderName reads _hwAccelName, so that field must be assigned first. The call
			// also sets _codecDisplayString as a side effect: for example, "vc1" with "cuvid"
			// gives "vc1_cuvid" and "VC1".
			_decoderName = makeDecoderName(codecName);
		}

		public String getCodecName() {
			return _codecName;
		}

		public String getHwAccelName() {
			return _hwAccelName;
		}

		public int getHwAccelCapBit() {
			return _hwAccelCapBit;
		}

		public String getDecoderName() {
			return _decoderName;
		}

		public String getCodecDisplayString() {
			return _codecDisplayString;
		}

		/**
		 * Subclasses with a second constructor argument call this again, which replaces both the
		 * decoder name and the display string with ones based on the ffmpeg codec name.
		 */
		protected String makeDecoderName(String codecName) {
			_codecDisplayString = codecName.toUpperCase(Locale.ROOT);
			return String.format("%s_%s", codecName, _hwAccelName);
		}

		public String[] getFfmpegParams() {
			return null;
		}

		public boolean canPerformTest() {
			return true;
		}

		/**
		 * Nothing in this class clears the flag, so once set it lasts as long as the shared
		 * instance.
		 */
		public void setHwAccelParamDisabled() {
			this._isHwAccelParamDisabled = true;
		}

		public boolean isHwAccelParamDisabled() {
			return _isHwAccelParamDisabled;
		}

		/**
		 * Decoders that skip testing are always usable, even for high-profile H.264. Otherwise
		 * high-profile H.264 is refused before the cache is read. The GPU test runs once and its
		 * boolean result is cached. A test that throws is logged and returns false without being
		 * cached, so the next call tests again.
		 */
		boolean isUsable(StreamInfo2 streamInfo) {
			if (!canPerformTest())
				return true;

			if (streamInfo.isHighProfileH264())
				return false;

			if (isUsable == null) {
				try {
					isUsable = Config.INSTANCE.doGPUTranscodeTest(_codecName);
				} catch (GPUTranscodeTestException e) {
					log.info(String.format("GPU transcode test failed: %s: %s", _codecName, e.getMessage()));
					return false;
				}
			}
			return isUsable;
		}

	}

	public static class GPUTranscodeTestException extends Exception {
		public GPUTranscodeTestException(String message) {
			super(message);
		}
	}

	/**
	 * Compares for equality, not by bit mask, so hwAccelCap must be a single capability constant.
	 * Returns an empty list when no decoder matches.
	 */
	public static List<HwDecoder> getHwDecoders(int hwAccelCap) {
		List<HwDecoder> matchingHwDecoders = new ArrayList<>();
		for (HwDecoder decoder: hwDecoders) {
			if (decoder.getHwAccelCapBit() == hwAccelCap)
				matchingHwDecoders.add(decoder);
		}

		return matchingHwDecoders;
	}

	/**
	 * Builds output-stream options in order, appending "-map", "-c:N" and then the codec or
	 * "copy", so each codec must be appended right after its "-c:N". Input options are later
	 * inserted at index 0 so they land before "-i". Returns null when nothing needs changing, and
	 * also after sending a 412 when GPU encoding is impossible.
	 */
	private List<String> getVideoFFMPEGArgs(HttpServletRequest request, HttpServletResponse response, MediaInfo2 mediaInfo,
			String ext,
			boolean forceGPUTranscoding,
			Map<String, String> httpHeaders,
			boolean trialModeFlag) throws IOException {
		StreamInfo streamInfo = mediaInfo.getFormat();
		if (ext != null) {
			log.info("video extension: " + ext);
		} else {
			ext = streamInfo.container;
			log.info("video extension (from format): " + ext);
		}

		int ffmpegCapabilities = Config.INSTANCE.getFFMPEGCapabilities();

		List<String> args = new ArrayList<String>();

		// Starts as "ffmpeg is needed for the container". For example, ext "avi" gives true and
		// "mkv" gives false, while HLS gives false only when the client reports
		// receiverSupportsHLS=true. Later steps can only turn it on.
		boolean transcodeVideo = !supportedVideoExts.contains(ext) &&
				(!streamInfo.isHls() || !Boolean.parseBoolean(request.getParameter("receiverSupportsHLS")));

		Integer videoTrackPos = CommonUtils.parseIntOrNull(request.getParameter("videoTrackPos"));
		// Example: tracks of height 2160, 1080 and 720 give position 1. If every track is above
		// 1080 or is MJPEG, position 0 is kept.
		if (videoTrackPos == null || videoTrackPos < 0) {
			// pick the highest resolution track not above 1080p
			videoTrackPos = 0;
			int trackIndex = 0, bestTrackResolution = -1;
			for (StreamInfo2 vs : mediaInfo.getVideoStreams()) {
				if (vs.height <= 1080 && vs.height > bestTrackResolution && !vs.isMjpeg()) {
					bestTrackResolution = vs.height;
					videoTrackPos = trackIndex;
				}
				trackIndex++;
			}
		}

		// Null when the file has no video. In that case only audio is mapped, and audio becomes
		// output stream 0.
		StreamInfo2 video = mediaInfo.getVideoStream(videoTrackPos);

		String supportsHEVCParam = request.getParameter("supportsHEVC");
		boolean supportsHEVC = false;
		if (supportsHEVCParam != null) {
			supportsHEVC = Boolean.parseBoolean(supportsHEVCParam);
		}

		int audioStreamIndex = 0;
		boolean videoTranscoded = false;
		int videoHeight = -1;

		if (video != null) {
			if (!transcodeVideo) {
				// Playing any track other than the first needs ffmpeg to map it, so it forces a
				// remux even for a supported container.
				transcodeVideo = videoTrackPos > 0;
			}

			args.addAll(Arrays.asList(new String[] { "-map", String.format(Locale.ROOT, "0:%d", video.index), String.format(Locale.ROOT, "-c:%d", 0) }));

			// KBit/s
			int videoKBits = streamInfo.bitRate / 1000;

			log.info(String.format(Locale.ROOT, "video: %dx%d, %.3fs, %.3f fps, %d kbps, %s (%s@%d), %s, %fs",
					video.width, video.height, (float) video.getDuration(), video.frameRate, videoKBits, video.codecName, video.profile, video.level,
					video.pixelFormat, video.getDuration()));

			Integer maxVideoKBits = CommonUtils.parseIntOrNull(request.getParameter("maxVideoKbits"));
			if (maxVideoKBits == null) {
				maxVideoKBits = DEFAULT_MAX_VIDEO_KBITS;
			}

			boolean x264encoder = BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER_LIBX264);
			boolean copyVideo;
			boolean forcedVideoTranscode = Boolean.parseBoolean(request.getParameter("forceVideoTranscode"));
			if (forcedVideoTranscode) {
				log.info("video transcoding forced by parameter");
				copyVideo = false;
			} else {
				// Without libx264 the video is copied, unless the forced checks after this block
				// apply. Only with libx264 are the codec lists consulted.
				copyVideo = !x264encoder;

				if (!copyVideo) {
					if (supportsHEVC) {
						copyVideo = supportedVideoCodecsHEVC.contains(video.codecName);
						if (copyVideo) {

							// Main 10 = Profile 2 of HEVC
							// Profile 0 = VP9 YUV420
							// Profile 2 = VP9 YUV420 10-12-bits
							if (video.isVp9()) {
								// Among VP9 streams, only the profiles named in the comment above
								// are copied.
								copyVideo = "Profile 0".equals(video.profile) || "Profile 2".equals(video.profile);
							} else if (video.isHevc()) {
								// HEVC is copied only for Main or Main 10 with a level value of at
								// most 153. Anything else is re-encoded to H.264.
								copyVideo = video.level <= 153
										&& ("Main".equals(video.profile) || "Main 10".equals(video.profile));
							}
						}
					} else
						copyVideo = supportedVideoCodecs.contains(video.codecName);

					boolean enforceMaxVideoKbits = Boolean.parseBoolean(request.getParameter("enforceMaxVideoKbits"));

					// Example: a 12000 kbit/s source with the default 10000 limit is re-encoded
					// when enforceMaxVideoKbits=true. Without the flag it is copied.
					if (copyVideo && enforceMaxVideoKbits && videoKBits > maxVideoKBits) {
						log.info(String.format(Locale.ROOT, "enforcing max bitrate: (%d > %d)", videoKBits, maxVideoKBits));
						copyVideo = false;
					}
				}
			}

			if (copyVideo) {
				if (video.isHighProfileH264()) {
					log.info("force transcoding due to unsupported non-standard h264 profile");
					copyVideo = false;
				} else if (video.isH264() && !supportsHEVC) {
					// H.264 levels of 50 and above are re-encoded, but only when the client did
					// not report HEVC support.
					copyVideo = video.level < 50;
					if (!copyVideo)
						log.info("force transcoding due to unsupported h264 profile");
				}
			}

			if (!copyVideo) {

				int maxVideoHeight;
				Integer videoHeightParam = CommonUtils.parseIntOrNull(request.getParameter("maxVideoHeight"));
				if (videoHeightParam == null) {
					// Default cap is 720 on 32-bit ARM and 1080 elsewhere. A requested cap is
					// clamped to 1080, so 1440 gives 1080 and 480 stays 480.
					maxVideoHeight = org.seamless.util.OS.IS_ARM_32_BIT ? 720 : 1080;
				} else {
					maxVideoHeight = Math.min(videoHeightParam, 1080);
					log.info(String.format(Locale.ROOT, "using maxVideoHeight=%d specified by parameter", maxVideoHeight));
				}

				int targetHeight = video.height;
				int targetWidth = video.width;

				String levelArg = "4.1";

				// The GPU encoder path is used only when GPU transcoding was chosen and MediaCodec
				// acceleration is absent. MediaCodec systems fall to libx264 below and may still
				// get a hardware decoder later.
				if (forceGPUTranscoding && !BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.HWACCEL_MEDIACODEC)) {
					boolean limitFps;
					if (BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER_VIDEOTOOLBOX)) {
						// Setting videoHeight makes the later code add a scale filter to 720.
						if (targetHeight < 720) {
							log.info("forcing video height upscale to 720p to ensure videotoolbox will not fail");
							videoHeight = 720;
						}
						limitFps = video.frameRate > 30;
						if (limitFps)
							log.info("forcing fps=30 to workaround videotoolbox encoding artifacts at higher fps");

						args.addAll(Arrays.asList(new String[] {"h264_videotoolbox"}));
					} else {
						if (BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER_NVENC)) {
							args.addAll(Arrays.asList(new String[] {"h264_nvenc"}));
						} else if (BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER_QSV)) {
							args.addAll(Arrays.asList(new String[] {"h264_qsv"}));
						} else {
							// The error commits the response, so handleProbeInfo returns true and
							// doGet does not redirect.
							JettyUtils.sendError(response, 412, "GPU transcoding requested but not possible");
							return null;
						}
						limitFps = false;
					}

					// Parsed as limitFps || (height > 720 && !supportsHEVC && fps > 30). For
					// example, 1080p at 60 fps on NVENC without HEVC support gets "-r 30".
					if (limitFps || targetHeight > 720 && !supportsHEVC && video.frameRate > 30) {
						args.addAll(Arrays.asList(new String[] {"-r", "30"}));
					}

					// Uses maxVideoHeight, so a client cap of 720 on a 2160p source gives 720.
					if (targetHeight > 1080) {
						videoHeight = maxVideoHeight;
					}

					if (targetHeight >= 1080 && maxVideoHeight == 1080) {
						if (supportsHEVC) {
							levelArg = "5.0";
						} else if (getVideoWidthForHeight(video, 1080) > 1920) {
							videoHeight = getVideoHeightForWidth(video, 1920);
							log.info(String.format(Locale.ROOT, "forcing video height to %dp to honor level 4.1 1920x1080 constraint", videoHeight));
						}
					}
				} else {
					String x264Preset = request.getParameter("x264preset");

					// An empty value or "default" means medium.
					if (StringUtils.isEmpty(x264Preset) || x264Preset.equals("default"))
						x264Preset = "medium";

					// On non-x86 systems any preset that compareX264Presets ranks above veryfast
					// is replaced by veryfast.
					if (!org.seamless.util.OS.IS_X86 && FFMpegUtils.compareX264Presets(x264Preset, "veryfast") > 0) {
						log.info("using a lower preset than configuration");
						x264Preset = "veryfast";
					}

					args.addAll(Arrays.asList(new String[] {"libx264", "-preset", x264Preset}));
				}

				// Profile high is applied to every encoder. The level is "5.0" only in the GPU
				// branch with HEVC support, and "4.1" otherwise.
				args.addAll(Arrays.asList(new String[] {
						"-profile:v", "high",
						"-level", levelArg
				}));

				// The target bitrate is the client maximum, not the source bitrate.
				args.addAll(Arrays.asList(new String[] {"-b:v", String.format(Locale.ROOT, "%dk", maxVideoKBits)}));

				// Any non-yuv420p source is converted. The presence of -pix_fmt also blocks
				// -hwaccel for CUVID further down.
				if (!"yuv420p".equals(video.pixelFormat)) {
					args.addAll(Arrays.asList(new String[] { "-pix_fmt", "yuv420p" }));
				}

				// Three cases: a forced height scales by height, keeping the aspect with an even
				// width; a source within the cap only has odd sizes rounded up; a taller source is
				// scaled down to the cap.
				if (videoHeight > 0) {
					log.info(String.format(Locale.ROOT, "forcing video height to %dp", videoHeight));
					args.addAll(Arrays.asList(new String[] {
							"-vf", String.format(Locale.ROOT, "scale=trunc(oh*a/2)*2:%d", videoHeight)
					}));
				} else if (targetHeight <= maxVideoHeight) {

					// the encoder needs even dimensions
					if (targetWidth % 2 != 0)
						targetWidth++;
					// Example: 853x480 becomes 854x480 and gets a scale filter. 1280x720 gets
					// none. GPU encoders other than MediaCodec never get this filter.
					if (targetHeight % 2 != 0)
						targetHeight++;

					if (!forceGPUTranscoding || BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.HWACCEL_MEDIACODEC)) {
						if (targetWidth != video.width || targetHeight != video.height)
							args.addAll(Arrays.asList(new String[] {"-vf", String.format(Locale.ROOT, "scale=%dx%d", targetWidth, targetHeight)}));
					}

				} else {

					// Example for a 3840x2160 source with cap 1080: width at 1080 is 1920, not
					// above 1920, so it scales to 1080. A 3840x1600 source gets 1920/3840*1600 +
					// 0.5 = 800.5, truncated to 800.
					if (maxVideoHeight == 1080) {
						if (getVideoWidthForHeight(video, 1080) > 1920) {
							maxVideoHeight = getVideoHeightForWidth(video, 1920);
							log.info(String.format(Locale.ROOT, "forcing video height to %dp to honor level 4.1 1920x1080 constraint", maxVideoHeight));
						}
					}

					int scaledHeight = maxVideoHeight;
					args.addAll(Arrays.asList(new String[] {
						"-vf", String.format(Locale.ROOT, "scale=trunc(oh*a/2)*2:%d", scaledHeight)
					}));
					// Recorded so the CUVID branch can move this scale into the decoder.
					videoHeight = scaledHeight;
				}

				// Only this flag lets the hardware decoder section below run.
				videoTranscoded = true;
				transcodeVideo = true;
			} else {
				args.add("copy");
			}

			// Once video is mapped as output 0, audio becomes output 1, which feeds the "-c:N",
			// "-ac:N" and "-b:N" options.
			audioStreamIndex = 1;
		}

		Integer audioTrackPos = CommonUtils.parseIntOrNull(request.getParameter("audioTrackPos"));
		if (audioTrackPos == null || audioTrackPos < 0)
			audioTrackPos = 0;

		StreamInfo2 audio = mediaInfo.getAudioStream(audioTrackPos);
		if (audio != null) {
			if (!transcodeVideo) {
				// As with video, a non-first audio track needs ffmpeg to map it.
				transcodeVideo = audioTrackPos > 0;
			}

			String audioCodec = audio.codecName;

			log.info(String.format(Locale.ROOT, "video audio: %s, channels: %d", audioCodec, audio.channels));
			args.addAll(Arrays.asList(new String[] { "-map", String.format(Locale.ROOT, "0:%d", audio.index), String.format(Locale.ROOT, "-c:%d", audioStreamIndex) }));

			String mp3Encoder = Config.INSTANCE.getMP3Encoder();
			String aacEncoder = Config.INSTANCE.getAACEncoder();
			String opusEncoder = Config.INSTANCE.getOpusEncoder();
			String ac3Encoder = Config.INSTANCE.getAC3Encoder();
			String eac3Encoder = Config.INSTANCE.getEAC3Encoder();
            boolean transcodeAudio;
			// The MP3 encoder is the default when it is configured, otherwise AAC. The
			// multichannel rules below may replace it.
			String encoder = mp3Encoder == null ? aacEncoder : mp3Encoder;

			int channels = audio.channels;

			boolean enableAC3Passthrough = Boolean.parseBoolean(request.getParameter("enableAC3Passthrough"));
			String enableEAC3PassthroughParam = request.getParameter("enableEAC3Passthrough");
			boolean enableEAC3Passthrough;
			// When enableEAC3Passthrough is absent it follows enableAC3Passthrough.
			if (enableEAC3PassthroughParam != null)
				enableEAC3Passthrough = Boolean.parseBoolean(enableEAC3PassthroughParam);
            else
                enableEAC3Passthrough = enableAC3Passthrough;


			// AC-3 or E-AC-3 with passthrough enabled is copied whatever its channel count.
			if (enableAC3Passthrough && "ac3".equals(audioCodec)) {
				transcodeAudio = false;
                log.info("not transcoding AC-3: passthrough enabled");
            } else if (enableEAC3Passthrough && "eac3".equals(audioCodec)) {
                transcodeAudio = false;
                log.info("not transcoding E-AC-3: passthrough enabled");
            } else {
                CastUtils.CastDeviceCapabilities castDeviceCapabilities = JettyUtils.getCastDeviceCapabilities(request);

				boolean isChromecastV1 = castDeviceCapabilities != null && castDeviceCapabilities.isChromecastV1();

				// For more than two channels: with preservation on, AC-3, then E-AC-3, then a
				// device-specific choice are tried in turn. With preservation off, the audio is
				// downmixed to stereo using the default encoder.
				if (channels > 2) { // multichannel
					if (Boolean.parseBoolean(request.getParameter("preserveMultichannelAudio"))) {
						// With AC-3 passthrough on and an AC-3 encoder configured, any
						// multichannel codec is re-encoded to AC-3 and keeps its channels.
						if (enableAC3Passthrough && ac3Encoder != null) {
							transcodeAudio = true;
							log.info("converting multichannel audio to AC-3 (passthrough)");
							encoder = ac3Encoder;
						} else if (enableEAC3Passthrough && eac3Encoder != null) {
							transcodeAudio = true;
							log.info("converting multichannel audio to E-AC-3 (passthrough)");
							encoder = eac3Encoder;
						} else {
							if (isChromecastV1) {
								if (!"aac".equals(audioCodec)) {
									transcodeAudio = true;
									log.info("preserving multichannel audio (transcode to aac)");
									encoder = aacEncoder;
								} else {
									transcodeAudio = false;
									log.info("preserving multichannel audio (not transcoding, already aac)");
								}
							} else if (castDeviceCapabilities != null && castDeviceCapabilities.hasOpusStutterBug()) {
								// forcing stereo
								transcodeAudio = true;
								log.info("converting multichannel audio to stereo (forced by Opus stutter bug)");
								// Only the channel count changes here. The encoder stays the
								// default MP3 or AAC one.
								channels = 2;
							} else if (!"opus".equals(audioCodec)) {
								transcodeAudio = true;
								log.info("preserving multichannel audio (transcode to opus)");
								encoder = opusEncoder;
							} else {
								transcodeAudio = false;
								log.info("preserving multichannel audio (not transcoding, already opus)");
							}
						}
					} else {
						transcodeAudio = true;
						channels = 2;
						log.info("converting multichannel audio to stereo (forced by configuration)");
					}
				} else
					transcodeAudio = !supportedAudioCodecs.contains(audioCodec)
							|| isChromecastV1 && "pcm_s24le".equals(audioCodec)
							|| (streamInfo.isHls() || streamInfo.isDASH()) && "aac".equals(audioCodec) && video != null;
			}

			if (encoder == null)
				log.warning("not audio encoder available !");

			// With no encoder configured the audio is copied even when transcoding was chosen.
			if (!transcodeAudio || encoder == null) {
				args.add("copy");
				// Added for every copied AAC stream when ffmpeg has the filter, which rewrites
				// ADTS-framed AAC into the form Matroska expects.
				if ("aac".equals(audioCodec) && BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.AAC_ADTSTOASC_FILTER))
					args.addAll(Arrays.asList(new String[] {"-bsf:a", "aac_adtstoasc"}));
			} else {
				// Any audio re-encode means ffmpeg must run, so the method cannot return null
				// after this point.
				transcodeVideo = true;
				args.add(encoder);

				// MP3 is always forced to 2 channels at 320 kbit/s.
				if (encoder.equals(mp3Encoder)) {
					args.addAll(Arrays.asList(new String[] {
							String.format(Locale.ROOT, "-ac:%d", audioStreamIndex),
							String.format(Locale.ROOT, "%d", 2),
                            String.format(Locale.ROOT, "-b:%d", audioStreamIndex),	// bitrate
                            String.format(Locale.ROOT, "%dk", 320)}));
				} else if (encoder.equals(opusEncoder) ||
						   encoder.equals(aacEncoder) ||
                           encoder.equals(ac3Encoder) ||
                           encoder.equals(eac3Encoder)) {
					// Channels are capped at 6. Example: 8 channels give 6 at 768k, 2 channels
					// give 320k, and 1 channel stays 1 at 320k.
					int effectiveChannels = Math.min(channels, 6);
					int kBPS = effectiveChannels > 2 ? (256 * 3) : 320;

					args.addAll(Arrays.asList(new String[] {
                            String.format(Locale.ROOT, "-ac:%d", audioStreamIndex),
                            String.valueOf(effectiveChannels),
                            String.format(Locale.ROOT, "-b:%d", audioStreamIndex),	// bitrate
							String.format(Locale.ROOT, "%dk", kBPS),
					}));

					// AAC gets "-strict -2". 32-bit systems encoding multichannel Opus get a
					// compression level of 6.
					if (encoder.equals(aacEncoder)) {
						args.addAll(Arrays.asList(new String[] {"-strict", "-2"}));
					} else if (!org.seamless.util.OS.IS_64_BIT && encoder.equals(opusEncoder) && effectiveChannels > 2) {
						args.addAll(Arrays.asList(new String[] {"-compression_level", "6"}));
					}
				}
			}
		}

		// HLS input is always remuxed, even when nothing else changed.
		if (streamInfo.isHls() && !transcodeVideo) {
			log.info("remuxing HLS");
			transcodeVideo = true;
		}

		// Null tells the caller to redirect to the source for direct play.
		if (!transcodeVideo)
			return null;

		// Copies every subtitle stream of input 0 into the Matroska output.
		if (Boolean.parseBoolean(request.getParameter("preserveSubtitles"))) {
			args.addAll(Arrays.asList(new String[] {"-map", "0:s", "-c:s", "copy"}));
		}

		Integer seekPosSec = CommonUtils.parseIntOrNull(request.getParameter("seekPosSec"));
		int fastSeek = -1;
		if (seekPosSec != null) {
			boolean seekable;

            // Seekability comes from the probe when it is known and true, and otherwise from an
            // HTTP check with a 10000 timeout argument. An I/O error counts as unseekable.
            try {
                if (mediaInfo.isSeekable() != null && mediaInfo.isSeekable() || HttpUtils.isSeekable(Config.INSTANCE.getHttpClient(), mediaInfo.getSource(), httpHeaders, 10000))
                    seekable = true;
				else {
                    seekable = false;
                }
            } catch (IOException e) {
                log.warning("failed to determine seekability");
				seekable = false;
            }
            if (seekable) {
				log.info("accurate seeking");
				// Two-stage seek. For 95 s, ffmpeg seeks the input to 85 s (added before -i later
				// on), then decodes 10 s more from the "-ss 10" left after -i. For 7 s, fastSeek
				// is -3, so only "-ss 7" after -i is used. For 10 s, fastSeek is 0 and is not used
				// either.
				fastSeek = seekPosSec - 10;
				seekPosSec = fastSeek > 0 ? 10 : seekPosSec;
				// insert ss option as first argument
				args.addAll(0, Arrays.asList(new String[]{"-ss", String.format(Locale.ROOT, "%d", seekPosSec)}));
			} else
				log.info("not seeking in unseekable stream");
		}

		// From here on, anything inserted at index 0 goes before "-i" and applies to the input,
		// while the earlier options stay after it and apply to the output.
		args.addAll(0, Arrays.asList(new String[] {"-fflags", "+genpts", "-i", mediaInfo.getSource()}));

		if (trialModeFlag) {
			int durationSec;

			if (JettyUtils.getBooleanRequestParameter(request, TEST_TRIAL_PARAM, false))
				durationSec = TEST_TRIAL_DURATION_SEC;
			else
				durationSec = TRIAL_DURATION_SEC;

			double mediaDurationSec = -1;
			if (video != null) {
				mediaDurationSec = video.getDuration();
			} else if (audio != null) {
				mediaDurationSec = audio.getDuration();
			}

			// -t is added only when the duration is unknown or longer than the trial. For example,
			// a 300 s file with a 600 s trial gets no -t.
			if (mediaDurationSec <= 0 || durationSec < mediaDurationSec)
				args.addAll(Arrays.asList(new String[] {"-t", String.valueOf(durationSec)}));
		}

		if (fastSeek > 0)
			args.addAll(0, Arrays.asList(new String[] {"-ss", String.format(Locale.ROOT, "%d", fastSeek)}));

		// Hardware decoding is only set up when GPU transcoding was chosen and the video is
		// actually re-encoded. Families are tried in the order VDA, CUVID, QSV, MediaCodec, using
		// their decoder capability bits.
		if (forceGPUTranscoding && videoTranscoded && video != null) {

			boolean forceGPUTranscodingParam = JettyUtils.getBooleanRequestParameter(request, FORCE_GPU_TRANSCODING_PARAM, false);

			HwDecoder hwDecoder = null;

			String hwAccelValue = null;

			boolean vdaDecode = BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.H264_DECODER_VDA);
			boolean cuvidDecode = BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.H264_DECODER_CUVID);
			boolean qsvDecode = BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.H264_DECODER_QSV);
			boolean mediaCodecDecode = BitFlags.isBitSet(ffmpegCapabilities, FFMPEGCapabilities.HWACCEL_MEDIACODEC);

			if (vdaDecode) {
				hwAccelValue = "vda";
			} else if (cuvidDecode) {
				hwAccelValue = "cuvid";
			} else if (qsvDecode) {
				hwAccelValue = "qsv";
			} else if (mediaCodecDecode){
				hwAccelValue = "mediacodec";
			}

			if (hwAccelValue != null) {
				hwDecoder = hwDecodersByHwAccelCodec.get(String.format("%s_%s", hwAccelValue, video.codecName));
				// An explicit forceGPUTranscoding=true skips the usability test.
				if (hwDecoder != null && !forceGPUTranscodingParam && !hwDecoder.isUsable(video))
					hwDecoder = null;

				if (hwDecoder != null) {
					// Example: a 1920x1080 source with videoHeight 720 gives width 720/1080*1920 +
					// 0.5 = 1280.5, truncated to 1280, so "-resize 1280x720". Any positive
					// videoHeight comes with a "-vf" entry, so the two removals at one index drop
					// "-vf" and its filter string.
					if (cuvidDecode && videoHeight > 0) {
						int targetWidth = getVideoWidthForHeight(video, videoHeight);
						if (targetWidth > 0) {
							// let the decoder resize instead of the scale filter
							args.addAll(0, Arrays.asList(new String[]{"-resize", String.format(Locale.ROOT, "%dx%d", targetWidth, videoHeight)}));
							int videoScaleFilterIndex = args.indexOf("-vf");
							args.remove(videoScaleFilterIndex);
							args.remove(videoScaleFilterIndex);
						}
					}

					String[] decoderSpecificFfmpegParams = hwDecoder.getFfmpegParams();
					if (decoderSpecificFfmpegParams != null)
						args.addAll(0, Arrays.asList(decoderSpecificFfmpegParams));

					// -hwaccel depends on the decoder family's hwaccel bit, which is separate from
					// the decoder bit used to pick the family. For CUVID it is added only when no
					// -pix_fmt or -vf remains.
					if (BitFlags.isBitSet(ffmpegCapabilities, hwDecoder.getHwAccelCapBit())) {
						if (request.getAttribute(DISABLE_HWACCEL_FFMPEG_ATTR) != null)
							hwDecoder.setHwAccelParamDisabled();

						if (hwDecoder.isHwAccelParamDisabled())
							log.info("ffmpeg hwaccel param disabled");

						if (!hwDecoder.isHwAccelParamDisabled()
								&& (!cuvidDecode || args.indexOf("-pix_fmt") == -1 && args.indexOf("-vf") == -1))
							args.addAll(0, Arrays.asList(new String[]{"-hwaccel", hwDecoder.getHwAccelName()}));
					}

					// Prepended last, so "-c:v" comes first among the input options.
					args.addAll(0, Arrays.asList(new String[]{"-c:v", hwDecoder.getDecoderName()}));
				}

				// Verbose logging is added only when the client explicitly forced GPU transcoding.
				if (forceGPUTranscodingParam)
					args.addAll(0, Arrays.asList(new String[]{"-v", "verbose"}));
			}
		}

		// Headers are set before ffmpeg starts. The output is a non-seekable Matroska stream, so
		// range requests are refused.
		response.setContentType("video/x-matroska");
		response.setHeader("Accept-Ranges", "none");

		args.addAll(Arrays.asList(new String[] {"-f", "matroska"}));
		return args;

	}

	/**
	 * QSV hwaccel counts as disabled whenever the configuration says QSV hwaccel cannot be used,
	 * as well as after the request attribute disables it.
	 */
	static class QsvDecoder extends HwDecoder {
		Integer _dxva2DeviceIndex;

		public QsvDecoder(String codecName) {
			super("qsv", FFMPEGCapabilities.HWACCEL_QSV, codecName);
		}

		/**
		 * Replaces the decoder name built from codecName. For example, ("mpeg2video", "mpeg2")
		 * gives mpeg2_qsv.
		 */
		public QsvDecoder(String codecName, String ffmpegCodecName) {
			this(codecName);
			_decoderName = makeDecoderName(ffmpegCodecName);
		}

		public Integer getDxva2DeviceIndex() {
			return _dxva2DeviceIndex;
		}

		@Override
		public boolean isHwAccelParamDisabled() {
			return !Config.INSTANCE.canUseQSVHwAccel() || super.isHwAccelParamDisabled();
		}

		public void setDxva2DeviceIndex(Integer dxva2DeviceIndex) {
			this._dxva2DeviceIndex = dxva2DeviceIndex;
		}
	}

	static class VdaDecoder extends HwDecoder {
		public VdaDecoder(String codecName) {
			super("vda", FFMPEGCapabilities.HWACCEL_VDA, codecName);
		}
	}

	static class CuvidDecoder extends HwDecoder {
		public CuvidDecoder(String codecName) {
			super("cuvid", FFMPEGCapabilities.HWACCEL_CUVID, codecName);
		}

		public CuvidDecoder(String codecName, String ffmpegCodecName) {
			this(codecName);
			_decoderName = makeDecoderName(ffmpegCodecName);
		}
	}

	/**
	 * Skips the GPU test, so isUsable always returns true for these decoders, even for
	 * high-profile H.264.
	 */
	static class MediaCodecDecoder extends HwDecoder {
		public MediaCodecDecoder(String codecName) {
			super("mediacodec", FFMPEGCapabilities.HWACCEL_MEDIACODEC, codecName);
		}

		@Override
		public boolean canPerformTest() {
			return false;
		}
	}

    /**
     * Scales the height to a target width, rounding half up. For example, 2560x1080 at width 1920
     * gives 810. A width of 0 gives -1.
     */
    static int getVideoHeightForWidth(StreamInfo2 video, int maxVideoWidth) {
	    if (video.width == 0)
	        return -1;
        return (int) (((double)maxVideoWidth/(double)(video.width)*(double)video.height)+0.5);
    }

    /**
     * Scales the width to a target height in the same way. For example, 1920x1080 at height 720
     * gives 1280. A height of 0 gives -1, which the CUVID branch checks for.
     */
    static int getVideoWidthForHeight(StreamInfo2 video, int maxVideoHeight) {

        if (video.height == 0)
            return -1;

        return (int) (((double)maxVideoHeight/(double)(video.height)*(double)video.width)+0.5);
    }

    /**
     * Returns true when the response was fully handled: streamed, answered for HEAD, or given an
     * error or redirect. Returns false when doGet should redirect for direct play.
     */
    private boolean handleProbeInfo(HttpServletRequest request,
									HttpServletResponse response,
									MediaInfo2 mediaInfo,
									String inputFileExtension,
									Map<String, String> httpHeaders,
									boolean forceGPUTranscoding,
									boolean trialModeFlag) throws IOException, FFMpegUtils.FfmpegExecRetCodeException{

        // Having no audio or video streams leads to the plain redirect in doGet.
        if (!mediaInfo.hasStreams()){
            log.warning("stream does not contain AV tracks");
            return false;
        }

        StreamInfo si = mediaInfo.getFormat();
        log.info("input format: " + si.container);

        List<String> args = getFFMPEGArgs(request, response, mediaInfo, inputFileExtension, forceGPUTranscoding, httpHeaders, trialModeFlag);

        // A committed response means a redirect or error was already sent. An uncommitted one
        // means direct play.
        if (args == null)
            return response.isCommitted();

        response.setHeader("Connection", "close");
        response.setHeader("Cache-Control", "no-cache");

        // HEAD requests get the headers only. ffmpeg never runs for them.
        if ("HEAD".equals(request.getMethod())) {
			response.setContentLength(-1);
			return true;
		}

		// HTTP header options go before the input. The inserts after this one end up ahead of
		// them.
		args.addAll(0, FFMpegUtils.getHeadersParam(httpHeaders));

        // Added only when this ffmpeg supports the option and the probe knows seekability. Any -ss
        // in the arguments forces it to 1.
        if (BitFlags.isBitSet(Config.INSTANCE.getFFMPEGCapabilities(), FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION)
				&& mediaInfo.isSeekable() != null) {
			boolean seekable = mediaInfo.isSeekable();
			if (args.contains("-ss")) {
				log.info("forcing -seekable 1 due to seek request");
				seekable = true;
			}
			args.addAll(0, Arrays.asList(new String[]{
					"-seekable", seekable ? "1" : "0"
			}));
        }

        // Final order: ffmpeg -async 1, [-seekable], [headers], [hardware decoder options], [-ss
        // fast], -fflags +genpts -i source, [-ss n], output options, -f matroska -.
        args.addAll(0, Arrays.asList(new String[]{
                "ffmpeg",
                "-async", "1"
        }));
        args.add("-"); // redirect to stdout

        boolean setPerformanceMode = false;

        try {
			// The finally block undoes each step even if ffmpeg fails: it clears the GPU flag,
			// resets performance mode only if it was set, and stops sleep prevention.
			Config.INSTANCE.startPreventSleeping();

			// Performance mode is requested only on Android, and only for libx264 encoding.
			if (Config.INSTANCE.isAndroid() && args.contains("libx264")) { // only for libx264 encoding
				setPerformanceMode = Config.INSTANCE.setPerformanceMode(true);
			}

			// Set only when GPU transcoding was requested and the arguments really contain a GPU
			// token, so software runs never block other requests.
			_GPUTranscodingInUse = forceGPUTranscoding && hasGPUTranscodingArgs(args);
			if (_GPUTranscodingInUse)
				log.info("GPU in use: start");

			FFMpegUtils.runFFMPEG(args, response.getOutputStream());
        } finally {
			if (_GPUTranscodingInUse)
				log.info("GPU in use: end");
			_GPUTranscodingInUse = false;
            if (setPerformanceMode)
                Config.INSTANCE.setPerformanceMode(false);
			Config.INSTANCE.stopPreventSleeping();
        }

        return true;
    }

    /**
     * Looks for exact tokens. "-c:v h264_qsv" from the QSV decoder also counts, while a CUVID
     * decoder without -hwaccel does not.
     */
    private boolean hasGPUTranscodingArgs(List<String> args) {
        for (String value: new String[] {
                "-hwaccel",
                "h264_nvenc"  ,
                "h264_qsv"  ,
				"h264_videotoolbox"	// MACOS
        }) {
            if (args.contains(value))
                return true;
        }
        return false;
    }

    public static boolean isQsvHwAccelWorking() {
	    // Relies on the "qsv_h264" entry in the decoder table. Returns false when the
	    // configuration disallows QSV hwaccel or the shared decoder was disabled.
	    return !hwDecodersByHwAccelCodec.get("qsv_h264").isHwAccelParamDisabled();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String url = request.getParameter("url");

        boolean streamUrl = false;

		// When url is absent, streamUrl is used. Only requests using streamUrl are passed to
		// handleProbeInfo as trial mode.
		if (url == null) {
            url = request.getParameter("streamUrl");
            if (url == null) {
                JettyUtils.sendNotFoundError(response, "missing parameter");
                return;
            }
            streamUrl = true;
        }

        url = BubbleUPnPServer.resolveUrl(url);
		String inputUrl = Config.INSTANCE.fixNatLoopbackURL(url, _urlEncoder);
		// Stops here when requireHttpUrl returns false.
		if (!JettyUtils.requireHttpUrl(response, inputUrl))
			return;
        log.info("input URL: " + inputUrl);

        String inputFileExtension = request.getParameter("ext");
		String normalizedExtension = MimeTypeUtils.normalizeExtension(inputFileExtension);

		// Image extensions skip probing and go straight to the redirect step, with inputUrl
		// replaced by the image transcode URL.
		if (ImageFormats.getMimeTypeForExtension(normalizedExtension) != null) {
			inputUrl = Config.INSTANCE.getChromecastImageTranscodeUrl(request, _urlEncoder, inputUrl, normalizedExtension);
        } else {

			boolean forceGPUTranscoding = JettyUtils.getBooleanRequestParameter(request, FORCE_GPU_TRANSCODING_PARAM, false);
			boolean probeGPUTranscoding = forceGPUTranscoding;

			// GPU use is only enabled automatically for GET requests. It also needs server
			// permission, the client's enableGPUTranscoding, which defaults to true, and a passing
			// checkGPUTranscodingUsable.
			if (!forceGPUTranscoding && "GET".equals(request.getMethod())) {
				if (!Config.INSTANCE.getAllowGPUTranscoding()) {
					log.info("GPU transcoding is disabled by server configuration");
				} else if (!JettyUtils.getBooleanRequestParameter(request, "enableGPUTranscoding", true)) {
					log.info("GPU transcoding is disabled by client");
				} else {
					try {
						Config.INSTANCE.checkGPUTranscodingUsable(false);
						probeGPUTranscoding = true;
					} catch (GPUTranscodeTestException e) {
						log.info("GPU transcoding is not usable: " + e.getMessage());
					}
				}
			}

			if (probeGPUTranscoding && _GPUTranscodingInUse) {
				int attempts = 0;
				int maxAttempts = 3;
				// Waits at most 3 times for 1 s each, about 3 s in total. An interrupt is turned
				// into an InterruptedIOException.
				while (attempts < maxAttempts && _GPUTranscodingInUse) {
					log.info(String.format(Locale.ROOT, "GPU currently in use...waiting %d/%d", attempts, maxAttempts));
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new InterruptedIOException("waiting for GPU");
					}
					attempts++;
				}

				if (_GPUTranscodingInUse) {
					// A client that forced the GPU gets a 404 while it is busy. Otherwise the
					// request continues in software.
					if (forceGPUTranscoding) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, "GPU is currently in use");
						return;
					}

					log.info("GPU transcoding is disabled by GPU already in use, fallack to software transcoding");
					probeGPUTranscoding = false;
				}

			}

			Map<String, String> httpHeaders = JettyUtils.getHttpHeadersParam(request);

			MediaInfo2 mediaInfo = null;
			boolean ffmpegFailed = false;

			try {

				try {
					mediaInfo = FFMpegUtils.getCachedFFProbeInfo(inputUrl, inputFileExtension, httpHeaders, Config.INSTANCE.getAllowCloudFfprobe());

					// A true return means the response is finished. A false return falls through
					// to the redirect below.
					if (handleProbeInfo(request, response, mediaInfo, inputFileExtension, httpHeaders, probeGPUTranscoding, streamUrl))
							return;
				} catch (FFMpegUtils.FfmpegExecRetCodeException e) {
					ffmpegFailed = true;
				}

			} catch (IOException e) {
				if (forceGPUTranscoding) {
					throw e;
				}

				log.warning(String.format("ffprobe or ffmpeg failed, redirecting as fallback: %s: %s", inputUrl, e));
			}

			// ffprobe or ffmpeg exited with an error code
			if (ffmpegFailed && probeGPUTranscoding) {
				// Retries once by forwarding to this request's servlet path with the attribute
				// set. This happens only for QSV without CUVID, when QSV hwaccel is allowed and
				// nothing has been sent yet.
				if (!response.isCommitted() && request.getAttribute(DISABLE_HWACCEL_FFMPEG_ATTR) == null
						&& BitFlags.isBitSet(Config.INSTANCE.getFFMPEGCapabilities(), FFMPEGCapabilities.HWACCEL_QSV)
						&& !BitFlags.isBitSet(Config.INSTANCE.getFFMPEGCapabilities(), FFMPEGCapabilities.HWACCEL_CUVID)
						&& Config.INSTANCE.canUseQSVHwAccel()
				) {
					log.info("GPU transcoding failed (QSV), retrying with -hwaccel disabled");
					request.setAttribute(DISABLE_HWACCEL_FFMPEG_ATTR, Boolean.TRUE);
					request.getRequestDispatcher(request.getServletPath()).forward(request, response);
					return;
				}

				if (forceGPUTranscoding) {
					log.warning("GPU transcoding failed, software fallback disabled");
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "");
					return;
				}

				if (!response.isCommitted() && mediaInfo != null) {
					log.warning("GPU transcoding failed, falling back to software...");
					try {
						// Retries in software with the same probe result. Another ffmpeg failure
						// is ignored and falls through to the committed check or the redirect.
						if (handleProbeInfo(request, response, mediaInfo, inputFileExtension, httpHeaders, false, streamUrl))
							return;
					} catch (FFMpegUtils.FfmpegExecRetCodeException e) {
					}
				}
			}

			if (response.isCommitted()) {
				log.warning("cannot send redirect to commited response");
				return;
			}
		}

		String redirectURL = url;

		// When isRemoteIPAddress is false, the redirect uses the NAT-adjusted inputUrl instead of
		// the resolved url.
		if (!Config.INSTANCE.isRemoteIPAddress(request.getRemoteAddr())) {
			redirectURL = inputUrl;
		}
		String httpHeadersParam = request.getParameter("httpHeaders");
		boolean hasHeaders = !StringUtils.isEmpty(httpHeadersParam);
		// Proxying is triggered by a non-empty httpHeaders parameter or by forceProxy=true. The
		// headers value is appended to the proxy URL as given.
		if (hasHeaders || JettyUtils.getBooleanRequestParameter(request, "forceProxy", false)) {
			redirectURL = Config.INSTANCE.makeChromecastProxyStreamUrl(request, _urlEncoder, redirectURL);
			if (hasHeaders)
				redirectURL = String.format("%s?%s=%s", redirectURL, "httpHeaders", httpHeadersParam);

			log.info(String.format("proxying stream (cause: %s)", hasHeaders ? "http headers" : "forced"));
		}
		log.info(String.format("redirecting to %s", redirectURL));
		response.sendRedirect(redirectURL);
    }
}
