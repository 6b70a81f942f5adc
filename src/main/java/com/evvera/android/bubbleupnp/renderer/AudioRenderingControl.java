/*
 * Bridges UPnP RenderingControl audio actions to a MediaPlayerRenderer: mute and volume reads and
 * writes go straight to the player, while the superclass, given the LastChange, does the service
 * side. The instance ID and channel name passed to each action are ignored, so every request acts
 * on the one player.
 */
package com.evvera.android.bubbleupnp.renderer;

import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;

public class AudioRenderingControl extends AbstractAudioRenderingControl {
	MediaPlayerRenderer player;
	/**
	 * The player must be non-null, because every action dereferences it without a check.
	 */
	protected AudioRenderingControl(LastChange lastChange, MediaPlayerRenderer  p) {
		super(lastChange);
		player = p;
	}

	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		return new UnsignedIntegerFourBytes[0];
	}

	@Override
	protected Channel[] getCurrentChannels() {

		// Only the Master channel is advertised, which matches the ignored channel names in the
		// actions below.
		return new Channel[]{Channel.Master};
	}

	@Override
	public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {

		return (player.isMuted());
	}
	@Override
	public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId,
	                                      String channelName) throws RenderingControlException {
		return new UnsignedIntegerTwoBytes(player.getVolume());
	}

	@Override
	public void setMute(UnsignedIntegerFourBytes instanceId, String channelName,
	                                    boolean desiredMute) throws RenderingControlException {
		player.setMute(desiredMute);
	}

	@Override
	public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName,
	                                       UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
        // The requested unsigned value is narrowed with intValue before the player sees it.
        player.setVolume(desiredVolume.getValue().intValue());
	}


}
