/*
 * Answers the jUPnP RenderingControl volume and mute calls for a single Master channel by reading
 * and writing the shared CastRenderer in state; the instance id and channel arguments are ignored
 * by every method.
 */
package com.evvera.upnp.googlecast;

import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;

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
		// The LastChange is the object the renderer also gives to CastRenderer, and its polling
		// thread fires it through this service's manager.
		super(lastChange);
		this.state = state;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl#getCurrentChannels
	 * ()
	 */
	@Override
	protected Channel[] getCurrentChannels() {
		return new Channel[] { Channel.Master };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl#getCurrentInstanceIds
	 * ()
	 */
	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		// An empty array, so this service reports no instance ids of its own.
		return new UnsignedIntegerFourBytes[] {};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl#getMute(org.jupnp.model.types
	 * .UnsignedIntegerFourBytes, java.lang.String)
	 */
	@Override
	public boolean getMute(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString) throws RenderingControlException {
		return state.isMuted();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl#getVolume(org.jupnp.model.types
	 * .UnsignedIntegerFourBytes, java.lang.String)
	 */
	@Override
	public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString) throws RenderingControlException {
		// The int from state.getVolume() is wrapped as an unsigned two-byte value; the Volume
		// range maximum the device advertises was set from state.getMaxVolume().
		return new UnsignedIntegerTwoBytes(state.getVolume());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl#setMute(org.jupnp.model.types
	 * .UnsignedIntegerFourBytes, java.lang.String, boolean)
	 */
	@Override
	public void setMute(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString, boolean paramBoolean)
			throws RenderingControlException {
		state.setMute(paramBoolean);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl#setVolume(org.jupnp.model.types
	 * .UnsignedIntegerFourBytes, java.lang.String, org.jupnp.model.types.UnsignedIntegerTwoBytes)
	 */
	@Override
	public void setVolume(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString, UnsignedIntegerTwoBytes paramVolumeValue)
			throws RenderingControlException {
		// The unsigned value is narrowed to int and handed to state as it is, with no range check
		// here.
		state.setVolume(paramVolumeValue.getValue().intValue());
	}
}
