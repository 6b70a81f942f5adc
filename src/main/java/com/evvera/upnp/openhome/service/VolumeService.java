/*
 * Serves the OpenHome Volume service by mirroring the player's volume and mute. The constructor
 * reads the player's maximum, current volume and mute, then registers as its listener; the
 * player's callbacks and this service's own Set actions both go through onVolumeChanged and
 * onMuteChanged to update and announce the variables. Volume values are clamped to 0 up to the
 * limit; balance and fade actions are only logged.
 */
package com.evvera.upnp.openhome.service;

import upnp.renderer.RendererControl;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Volume service over the player's volume and mute, one step per volume unit. Balance and
 * fade are not offered: their ranges are 0.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Volume"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Volume", version = 1))
public class VolumeService extends OpenHomeService implements RendererControl.VolumeListener {

	@UpnpStateVariable protected UnsignedIntegerFourBytes volume;
	@UpnpStateVariable protected boolean mute;
	@UpnpStateVariable protected int balance = 0;
	@UpnpStateVariable protected int fade = 0;
	@UpnpStateVariable protected UnsignedIntegerFourBytes volumeLimit;
	@UpnpStateVariable protected UnsignedIntegerFourBytes volumeMax;
	@UpnpStateVariable protected UnsignedIntegerFourBytes volumeUnity;
	@UpnpStateVariable protected UnsignedIntegerFourBytes volumeSteps;
	@UpnpStateVariable protected UnsignedIntegerFourBytes volumeMilliDbPerStep = new UnsignedIntegerFourBytes(1024);
	@UpnpStateVariable protected UnsignedIntegerFourBytes balanceMax = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable protected UnsignedIntegerFourBytes fadeMax = new UnsignedIntegerFourBytes(0);

	public VolumeService(ServiceManager serviceManager, RendererControl player) {
		super(serviceManager, player);
		// Limit, unity and step count all take the player's maximum, so each volume unit is one
		// step and the whole range is allowed.
		long max = player.getMaxVolume();
		volumeMax = new UnsignedIntegerFourBytes(max);
		volumeLimit = volumeMax;
		volumeUnity = volumeMax;
		volumeSteps = volumeMax;
		// Clamped to 0..max: with max 100, a reported 120 becomes 100 and -5 becomes 0.
		volume = new UnsignedIntegerFourBytes(Math.min(Math.max(player.getVolume(), 0), max));
		mute = player.isMute();
		player.addVolumeListener(this);
	}

	@Override
	public void onVolumeChanged(long value) {
		// Same clamp for values the player reports, so Volume never exceeds VolumeMax.
		volume = new UnsignedIntegerFourBytes(Math.min(Math.max(value, 0), volumeMax.getValue()));
		firePropertyChange("Volume");
	}

	@Override
	public void onMuteChanged(boolean value) {
		mute = value;
		firePropertyChange("Mute");
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "VolumeMax"),
			@UpnpOutputArgument(name = "VolumeUnity"),
			@UpnpOutputArgument(name = "VolumeSteps"),
			@UpnpOutputArgument(name = "VolumeMilliDbPerStep"),
			@UpnpOutputArgument(name = "BalanceMax"),
			@UpnpOutputArgument(name = "FadeMax")})
	public void characteristics() {}

	/**
	 * Values above the limit are set to the limit.
	 */
	@UpnpAction
	public void setVolume(@UpnpInputArgument(name = "Value", stateVariable = "Volume") UnsignedIntegerFourBytes value) throws ActionException {
		applyVolume(value.getValue());
	}

	@UpnpAction
	public void volumeInc() throws ActionException {
		// At the limit the extra unit is clamped away: with limit 100 and volume 100, VolumeInc
		// sets 100 again.
		applyVolume(volume.getValue() + 1);
	}

	@UpnpAction
	public void volumeDec() throws ActionException {
		// At 0 this asks for -1, which applyVolume clamps back to 0.
		applyVolume(volume.getValue() - 1);
	}

	/**
	 * Shared by SetVolume, VolumeInc and VolumeDec: clamps to 0..VolumeLimit, asks the player,
	 * then updates and announces Volume. The local update runs only if handlePlayerException
	 * returns rather than throws.
	 */
	private void applyVolume(long value) throws ActionException {
		value = Math.min(Math.max(value, 0), volumeLimit.getValue());
		try {
			_player.setVolume(value);
		} catch (Exception e) {
			handlePlayerException(e);
		}
		onVolumeChanged(value);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Volume"))
	public void volume() {}

	@UpnpAction
	public void setBalance(@UpnpInputArgument(name = "Value", stateVariable = "Balance") int value) {
		// Balance and fade stay 0, matching BalanceMax and FadeMax of 0; these calls are only
		// logged.
		logUnimplementedAction("SetBalance");
	}

	@UpnpAction
	public void balanceInc() {
		logUnimplementedAction("BalanceInc");
	}

	@UpnpAction
	public void balanceDec() {
		logUnimplementedAction("BalanceDec");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Balance"))
	public void balance() {}

	@UpnpAction
	public void setFade(@UpnpInputArgument(name = "Value", stateVariable = "Fade") int value) {
		logUnimplementedAction("SetFade");
	}

	@UpnpAction
	public void fadeInc() {
		logUnimplementedAction("FadeInc");
	}

	@UpnpAction
	public void fadeDec() {
		logUnimplementedAction("FadeDec");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Fade"))
	public void fade() {}

	@UpnpAction
	public void setMute(@UpnpInputArgument(name = "Value", stateVariable = "Mute") boolean value) throws ActionException {
		try {
			// Same order as applyVolume: the player first, then the local variable and its event.
			_player.setMute(value);
		} catch (Exception e) {
			handlePlayerException(e);
		}
		onMuteChanged(value);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Mute"))
	public void mute() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "VolumeLimit"))
	public void volumeLimit() {}
}
