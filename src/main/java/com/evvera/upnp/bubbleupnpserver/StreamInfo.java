package com.evvera.upnp.bubbleupnpserver;

/**
 * The [FORMAT] section of ffprobe's output: the container and its tags. MediaInfo2 fills it; each
 * field names the ffprobe key it holds.
 */
public class StreamInfo {

	/** format_name, e.g. "mov,mp4,m4a,3gp,3g2,mj2", "hls" or "dash". */
	public String container;
	/** format_long_name. */
	public String formatLongName;
	/** duration, in seconds. */
	public double duration;
	/** bit_rate, in bit/s. */
	public int bitRate;
	/** size, in bytes. */
	public long size;
	/** TAG:title (or icy-name). */
	public String title;
	/** TAG:artist. */
	public String artist;
	/** TAG:album. */
	public String album;
	/** TAG:major_brand. */
	public String majorBrand;
	/** TAG:genre (or icy-genre). */
	public String genre;
	/** TAG:date. */
	public String date;
	/** TAG:album_artist. */
	public String albumArtist;
	/** TAG:composer. */
	public String composer;
	/** TAG:track, the track number. */
	public Integer trackNumber;

	public boolean hasContainer() {
		return container != null && container.length() > 0;
	}

	private boolean hasFormat(String name) {
		if (container == null)
			return false;
		for (String format : container.split(","))
			if (format.trim().equals(name))
				return true;
		return false;
	}

	/** An HTTP Live Streaming playlist. */
	public boolean isHls() {
		return hasFormat("hls") || hasFormat("applehttp");
	}

	/** An MPEG-DASH manifest. */
	public boolean isDASH() {
		return hasFormat("dash");
	}
}
