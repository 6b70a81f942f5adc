/*
 * Defines the playback callbacks that each scrobbler implements, a factory that maps a numeric id
 * to an implementation, and shared helpers. Subclasses call fillUnknownMetadata on start to read
 * the missing artist and album from the item's first URI. They call getTrackTitle to get a cleaned
 * title, with a known audio extension and a leading numeric prefix removed.
 */
package com.evvera.android.bubbleupnp.scrobble;

import android.content.Context;

import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.MetadataExtractor;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.HashMap;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class Scrobbler {

	public static final int SCROBBLE_ASLFMS = 2;
	public static final int SCROBBLE_LASTFM = 3;

    private static final Logger logger = Logger.getLogger(Scrobbler.class.getName());

	abstract public void onPlaybackPaused(DIDLItem item);

	abstract public void onPlaybackResumed(DIDLItem item, long position);
	abstract public void onPlaybackStarted(DIDLItem item);

	abstract public void onPlaybackStopped(DIDLItem item);

	/**
	 * Any id other than the two constants, including 0, gives a NullScrobbler.
	 */
	public static Scrobbler create(Context context, int id) {
		switch (id) {
            case SCROBBLE_ASLFMS:
                return new AslfmsScrobbler(context);
            case SCROBBLE_LASTFM:
                return new LastFmScrobbler(context);
            default:
                return new NullScrobbler();
        }
	}

	/**
	 * Only the second id checks whether a package is installed. Unknown ids report false, although
	 * create still returns a do-nothing scrobbler for them.
	 */
	public static boolean isScrobblerAvailable(Context context, int scrobblerId) {
		if (scrobblerId == SCROBBLE_ASLFMS) {
			return true; // availability is not checked
		} else if (scrobblerId == SCROBBLE_LASTFM) {
			return com.evvera.android.utils.AppUtils.isPackageInstalled(context, "fm.last.android");
		}

		return false;
	}
	
	protected void fillUnknownMetadata(DIDLItem item) {
		String uri = item.getFirstURI();

		if (StringUtils.isEmpty(uri)) {
			return;
		}

		// An extractor is created only when at least one field is unknown. The finally block
		// releases it even if setDataSource or an extraction throws. Failures are logged, not
		// passed on, and any field not yet set keeps its value.
		if (item.isUnknownArtist() || item.isUnknownAlbum()) {
            logger.info("extractMetadata start");
			MetadataExtractor metadataExtractor = AppUtils.createDefaultServerHandler();
			try {
				metadataExtractor.setDataSource(uri, new HashMap<>());

                if (item.isUnknownArtist()) {
                    String artist = metadataExtractor.extractMetadata(2);
                    if (!StringUtils.isEmpty(artist)) {
                        item.setArtist(artist);
                    }
                }

                if (item.isUnknownAlbum()) {
                    String album = metadataExtractor.extractMetadata(1);
                    if (!StringUtils.isEmpty(album)) {
                        item.setAlbum(album);
                    }
                }
			} catch (Exception ex) {
				logger.warning(String.format("cannot set data source '%s': %s", uri, ex));
			} finally {
                metadataExtractor.release();
                logger.info("extractMetadata end");
            }
		}
	}

	/**
	 * Tries the separators in order and returns at the first one whose preceding text parses as an
	 * integer. Only the first occurrence of each separator is checked. For example, "03 - Song"
	 * becomes "Song", while "Mr. Blue" stays unchanged because "Mr" is not a number.
	 */
	private static String stripArtistPrefix(String trackTitle) {
		String[] separators = {"-", ".", "_"};
		for (String sep : separators) {
			int pos = trackTitle.indexOf(sep);
			if (pos != -1) {
				String prefix = trackTitle.substring(0, pos).trim();
				if (CommonUtils.parseIntOrNull(prefix) != null) {
					return trackTitle.substring(pos + 1).trim();
				}
			}
		}
		return trackTitle;
	}

	/**
	 * Removes the extension only when AudioFormats recognises it, then strips the numeric prefix.
	 * For example, "01_Intro.mp3" becomes "01_Intro" and then "Intro" if mp3 is a known format.
	 */
	protected String getTrackTitle(DIDLItem item) {
		String trackTitle = item.getTitle();
		{
			String ext = CommonUtils.extensionOf(trackTitle);
			if (ext != null) {
				if (AudioFormats.getFormatByExtension(ext) != null) {
					trackTitle = CommonUtils.withoutExtension(trackTitle);
				}
			}
		}

		return stripArtistPrefix(trackTitle);
	}
}
