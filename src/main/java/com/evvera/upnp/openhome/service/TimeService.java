/*
 * Serves the OpenHome Time service by listening to the player's progress. The constructor
 * registers the service as a listener; each position or length callback then updates Seconds or
 * Duration, and a length change also advances TrackCount. The Time action returns all three.
 */
package com.evvera.upnp.openhome.service;

import upnp.renderer.RendererControl;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Time service: the playing track's length and position in seconds, from the player's
 * progress callbacks. TrackCount counts the length changes, one per new track.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Time"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Time", version = 1))
public class TimeService extends OpenHomeService implements RendererControl.PlaybackProgressListener {

	@UpnpStateVariable protected UnsignedIntegerFourBytes trackCount = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable protected UnsignedIntegerFourBytes duration = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable protected UnsignedIntegerFourBytes seconds = new UnsignedIntegerFourBytes(0);

	public TimeService(ServiceManager serviceManager, RendererControl player) {
		super(serviceManager, player);
		player.addProgressListener(this);
	}

	@Override
	public void OnPlayingPositionChanged(long position) {
		// Negative positions and repeats of the current value are dropped, so an event goes out
		// only when the second changes.
		if (position < 0 || seconds.getValue() == position)
			return;
		seconds = new UnsignedIntegerFourBytes(position);
		firePropertyChange("Seconds");
	}

	@Override
	public void OnPlayingLengthChanged(long length) {
		// Only a length that differs from the last one counts. From the start value 0, lengths
		// 200, 200, 180 give TrackCount 2.
		if (length < 0 || duration.getValue() == length)
			return;
		duration = new UnsignedIntegerFourBytes(length);
		trackCount.increment(true);
		firePropertyChange("Duration");
	}

	/**
	 * The output names match the fields, which supply the values.
	 */
	@UpnpAction(out = {
			@UpnpOutputArgument(name = "TrackCount"),
			@UpnpOutputArgument(name = "Duration"),
			@UpnpOutputArgument(name = "Seconds")})
	public void time() {}
}
