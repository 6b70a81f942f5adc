package com.evvera.android.bubbleupnp.renderer;

import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl;
import org.fourthline.cling.support.renderingcontrol.RenderingControlException;

import s.c.a.i.x.h0;
import s.c.a.i.x.l0;

/**
 * Rendering control with a single Master channel. The instance id and channel name are ignored, so
 * every call acts on the one player.
 */
public class AudioRenderingControl extends AbstractAudioRenderingControl {
	MediaPlayerRenderer player;
	protected AudioRenderingControl(LastChange lastChange, MediaPlayerRenderer  p) {
		super(lastChange);
		player = p;
	}

	@Override
	public h0[] getCurrentInstanceIds() {
		// Reports no instances.
		return new h0[0];
	}

	@Override
	protected Channel[] getCurrentChannels() {

		// Master is the only channel exposed, so there is no per-channel volume or mute.
		return new Channel[]{Channel.Master};
	}

	@Override
	public boolean getMute(h0 instanceId, String channelName) throws RenderingControlException {

		return (player.isMuted());
	}
	@Override
	public l0 getVolume(h0 instanceId,
	                                      String channelName) throws RenderingControlException {
		return new l0(player.getVolume());
	}

	@Override
	public void setMute(h0 instanceId, String channelName,
	                                    boolean desiredMute) throws RenderingControlException {
		player.setMute(desiredMute);
	}

	@Override
	public void setVolume(h0 instanceId, String channelName,
	                                       l0 desiredVolume) throws RenderingControlException {
        // Volume reaches the player as an int.
        player.setVolume(desiredVolume.c().intValue());
	}


}
