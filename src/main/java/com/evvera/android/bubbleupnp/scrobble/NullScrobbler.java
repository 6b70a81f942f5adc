/*
 * Provides a scrobbler whose callbacks do nothing. The factory returns it for any unrecognised id,
 * so callers always get a usable object.
 */
package com.evvera.android.bubbleupnp.scrobble;

import com.evvera.upnp.utils.didl.DIDLItem;

public class NullScrobbler extends Scrobbler {

	@Override
	public void onPlaybackPaused(DIDLItem item) {
	}

	@Override
	public void onPlaybackResumed(DIDLItem item, long position) {
	}

	@Override
	public void onPlaybackStarted(DIDLItem item) {
	}

	@Override
	public void onPlaybackStopped(DIDLItem item) {
	}

}
