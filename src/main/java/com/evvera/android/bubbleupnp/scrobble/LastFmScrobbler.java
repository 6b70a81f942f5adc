/*
 * Reports playback events as broadcasts sent to an explicitly named receiver component. Each
 * broadcast carries track metadata and a playing flag. Start, stop and pause/resume use different
 * action names. Stop sends two broadcasts in order: a metadata change marked not playing, then a
 * completion event.
 */
package com.evvera.android.bubbleupnp.scrobble;

import android.content.Context;
import android.content.Intent;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.logging.Logger;

public class LastFmScrobbler extends Scrobbler {

    private static final Logger logger = Logger.getLogger(LastFmScrobbler.class.getName());

	private Context context;
	public LastFmScrobbler(Context context) {
		this.context = context;
	}

	@Override
	public void onPlaybackPaused(DIDLItem item) {
        logger.info("pausePlayback");
		sendScrobbleBroadcast("fm.last.android.playstatechanged", item, false);
	}

	@Override
	public void onPlaybackResumed(DIDLItem item, long position) {
        logger.info("resumePlayback, elapsed ms: " + position);
		sendScrobbleBroadcast("fm.last.android.playstatechanged", item, true);
	}

	@Override
	public void onPlaybackStarted(DIDLItem item) {
        logger.info("startPlayback");
		fillUnknownMetadata(item);
		sendScrobbleBroadcast("fm.last.android.metachanged", item, true);
	}

	@Override
	public void onPlaybackStopped(DIDLItem item) {
        logger.info("stopPlayback");

		// The track is marked as not playing before completion is signalled.
		sendScrobbleBroadcast("fm.last.android.metachanged", item, false);
		sendScrobbleBroadcast("fm.last.android.playbackcomplete", item, false);
	}

	/**
	 * setClassName makes the intent explicit, so only that one component receives it. The duration
	 * is multiplied by 1000 as a long, so 245 becomes 245000.
	 */
	public void sendScrobbleBroadcast(String brordcast, DIDLItem item, boolean playing) {
		Intent i = new Intent(brordcast);

		i.setClassName("fm.last.android", "fm.last.android.scrobbler.MusicIntentReceiver");
		i.putExtra("artist", item.getArtist());
		i.putExtra("album", item.getAlbum());
		i.putExtra("track", getTrackTitle(item));
		i.putExtra("duration", item.getDuration() * 1000L);
		i.putExtra("playing", playing);

		context.sendBroadcast(i);
	}
}
