/*
 * Adapts ffprobe results to the MetadataExtractor interface by answering Android
 * MediaMetadataRetriever keys from probed format and stream data. setDataSource must run first,
 * because every other method reads the probe info and the path and headers it stores.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.media.MediaMetadataRetriever;

import com.evvera.upnp.bubbleupnpserver.MediaInfo2;
import com.evvera.upnp.bubbleupnpserver.StreamInfo;
import com.evvera.upnp.bubbleupnpserver.StreamInfo2;
import com.evvera.upnp.servlets.FFMpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.CommonUtils;

public class FFmpegProbeMetadata implements MetadataExtractor {
	private static final Logger LOGGER = Logger
			.getLogger(FFmpegProbeMetadata.class.getName());

	private MediaInfo2 probeInfo;
	private String filePath;
	private Map<String, String> headers;

	@Override
	public void setDataSource(String filePath, Map<String, String> headers)
			throws IOException {
		// The path and headers are kept because getEmbeddedPicture reuses them to build its ffmpeg
		// command.
		this.probeInfo = FFMpegUtils.getCachedFFProbeInfo(filePath, null,
				headers, false, 10000);
		this.filePath = filePath;
		this.headers = headers;
	}

	@Override
	public void release() {
	}

	@Override
	public String extractMetadata(int field) {
		// This covers a call made before setDataSource and a probe that returned null.
		if (probeInfo == null) {
			return null;
		}

		StreamInfo formatInfo = probeInfo.getFormat();

		switch (field) {
		case MediaMetadataRetriever.METADATA_KEY_TITLE:
			return formatInfo.title;
		case MediaMetadataRetriever.METADATA_KEY_DURATION:
			double duration = formatInfo.duration;

			// fall back to the first stream that reports a duration
			if (duration <= 0) {
				for (StreamInfo2 streamInfo2 : probeInfo.getAllStreams()) {
					if (streamInfo2.duration > 0) {
						duration = streamInfo2.duration;
						break;
					}
				}
			}
			// Seconds become whole milliseconds, rounded up: 3.2004 s gives 3200.4, reported as
			// "3201"; no positive duration anywhere gives null.
			return duration > 0 ? String.valueOf((int) Math.ceil(duration
					* 1000.0)) : null;
		case MediaMetadataRetriever.METADATA_KEY_ALBUM:
			return formatInfo.album;
		case MediaMetadataRetriever.METADATA_KEY_ARTIST:
			return formatInfo.artist;
		case MediaMetadataRetriever.METADATA_KEY_COMPOSER:
			return formatInfo.composer;
		case MediaMetadataRetriever.METADATA_KEY_BITRATE:
			// A bit rate of zero or less counts as unknown.
			return formatInfo.bitRate > 0 ? String.valueOf(formatInfo.bitRate)
					: null;
		case MediaMetadataRetriever.METADATA_KEY_GENRE:
			return formatInfo.genre;
		case MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER:
			return formatInfo.trackNumber != null ? formatInfo.trackNumber
					.toString() : null;
		case MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST:
			return formatInfo.albumArtist;
		case MediaMetadataRetriever.METADATA_KEY_YEAR:
			// only a plausible four-digit year prefix is reported
			if (formatInfo.majorBrand != null
					&& formatInfo.majorBrand.length() >= 4) {
				// Only the first four characters of majorBrand are parsed: "2019abc" gives "2019",
				// while text that does not parse or a number outside 1800 to 2030 gives null.
				Integer v = CommonUtils.parseIntOrNull(formatInfo.majorBrand
						.substring(0, 4));
				return v != null && v >= 1800 && v <= 2030 ? v.toString()
						: null;
			}
			return null;
		}

		// Any key without a case above is logged and answered with null.
		LOGGER.warning("unmanaged tag: " + field);
		return null;
	}

	@Override
	public byte[] getEmbeddedPicture() {
		if (probeInfo == null || !probeInfo.hasEmbeddedArt()) {
			return null;
		}

		List<String> args = new ArrayList<String>();
		args.add("ffmpeg");
		args.addAll(FFMpegUtils.getHeadersParam(headers));
		// The "-" output target sends one JPEG to standard output, so the image bytes are
		// collected in bos instead of a file.
		args.addAll(Arrays.asList("-i", filePath, "-f", "singlejpeg", "-"));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			FFMpegUtils.runFFMPEG(args, bos);
			return bos.toByteArray();
		} catch (IOException e) {
		}

		// An IOException from ffmpeg reaches here, so the caller gets the same null as for a file
		// with no art.
		return null;
	}
}
