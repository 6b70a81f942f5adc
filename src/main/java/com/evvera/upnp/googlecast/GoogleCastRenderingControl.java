package com.evvera.upnp.googlecast;

import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl;
import org.fourthline.cling.support.renderingcontrol.RenderingControlException;

import s.c.a.i.x.h0;
import s.c.a.i.x.l0;

/**
 * The Class GoogleCastRenderingControl.
 */
public class GoogleCastRenderingControl extends AbstractAudioRenderingControl {

	/** The state. */
	CastRenderer state;

	/**
	 * Instantiates a new google cast rendering control service.
	 *
	 * @param lastChange
	 *            the last change
	 * @param state
	 *            the state
	 */
	protected GoogleCastRenderingControl(LastChange lastChange, CastRenderer state) {
		super(lastChange);
		this.state = state;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl#getCurrentChannels
	 * ()
	 */
	@Override
	protected Channel[] getCurrentChannels() {
		// Only the Master channel is exposed, and the channel argument of every method here is
		// ignored.
		return new Channel[] { Channel.Master };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl#getCurrentInstanceIds
	 * ()
	 */
	@Override
	public h0[] getCurrentInstanceIds() {
		// Always returns an empty array of instance ids.
		return new h0[] {};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl#getMute(s.c.a.i.x
	 * .h0, java.lang.String)
	 */
	@Override
	public boolean getMute(h0 paramUnsignedIntegerFourBytes, String paramString) throws RenderingControlException {
		// Mute state is read from the shared renderer state for the whole device.
		return state.isMuted();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl#getVolume(s.c.a.i.x
	 * .h0, java.lang.String)
	 */
	@Override
	public l0 getVolume(h0 paramUnsignedIntegerFourBytes, String paramString) throws RenderingControlException {
		return new l0(state.getVolume());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl#setMute(s.c.a.i.x
	 * .h0, java.lang.String, boolean)
	 */
	@Override
	public void setMute(h0 paramUnsignedIntegerFourBytes, String paramString, boolean paramBoolean)
			throws RenderingControlException {
		// The mute change applies to the whole device, whatever channel was named.
		state.setMute2(paramBoolean);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl#setVolume(s.c.a.i.x
	 * .h0, java.lang.String, s.c.a.i.x.l0)
	 */
	@Override
	public void setVolume(h0 paramUnsignedIntegerFourBytes, String paramString, l0 paramVolumeValue)
			throws RenderingControlException {
		// The requested value is passed to the renderer as an int. The channel argument is
		// ignored, so every channel sets the single device volume.
		state.setVolume2(paramVolumeValue.c().intValue());
	}
}
