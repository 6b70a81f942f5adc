/*
 * Tells another app about playback changes by broadcasting a play-state intent. Each callback logs
 * and then calls sendPlayState with its own state code: 0 for start, 1 for resume, 2 for pause and
 * 3 for stop. Only start first fills in an unknown artist or album using the base-class helper.
 */
package com.evvera.android.bubbleupnp.scrobble;

import android.content.Context;
import android.content.Intent;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

public class AslfmsScrobbler extends Scrobbler {

    private static final Logger logger = Logger.getLogger(AslfmsScrobbler.class.getName());
	private Context context;

	
	public AslfmsScrobbler(Context context) {
		this.context = context;
	}
	/**
	 * Sends one broadcast with the state code and the track metadata. The duration is narrowed to
	 * int. The track-number extra is added only when the item's track number is not -1.
	 */
	private void sendPlayState(DIDLItem item, int state) {
		Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
		i.putExtra("state", state);
		i.putExtra("app-name", context.getString(R.string.app_name));
		i.putExtra("app-package", context.getPackageName());
		i.putExtra("artist", item.getArtist());
		i.putExtra("album", item.getAlbum());
		i.putExtra("track", getTrackTitle(item));
		i.putExtra("duration", (int)item.getDuration());
		if(item.getOriginalTrackNumber() != -1)
			i.putExtra("track-number", item.getOriginalTrackNumber());

		context.sendBroadcast(i);

	}
	@Override
	public void onPlaybackPaused(DIDLItem item) {
        logger.info("pausePlayback");
		sendPlayState(item, 2);
	}
	@Override
	public void onPlaybackResumed(DIDLItem item, long position) {
        logger.info("resumePlayback");
		sendPlayState(item, 1);
	}




	@Override
	public void onPlaybackStarted(DIDLItem item) {
        logger.info("startPlayback");
		fillUnknownMetadata(item);
		// Metadata is filled in before the broadcast, so the start event carries any artist or
		// album taken from the file.
		sendPlayState(item, 0);
	}



	@Override
	public void onPlaybackStopped(DIDLItem item) {
        logger.info("stopPlayback");
		sendPlayState(item, 3);
	}

}
