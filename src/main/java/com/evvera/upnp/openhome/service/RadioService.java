/*
 * Serves the OpenHome Radio service with a single channel and no preset list. SetChannel stores a
 * URI and metadata; Play hands them to the player with setTrack and starts it, and Play, Pause and
 * Stop each update TransportState after the player call. Preset queries report an empty list: Id
 * stays 0, the id array is empty, ChannelsMax is 0, and SetId and Read refuse every id.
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
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Radio service without presets: SetChannel picks a stream, which the player plays.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Radio"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Radio", version = 1))
public class RadioService extends OpenHomeService {

	@UpnpStateVariable protected String uri = "";
	@UpnpStateVariable protected String metadata = "";
	@UpnpStateVariable(allowedValuesEnum = TransportState.class) protected TransportState transportState = TransportState.Stopped;
	/**
	 * With no presets these keep their start values; no action here changes them.
	 */
	@UpnpStateVariable protected UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable protected byte[] idArray = new byte[0];
	@UpnpStateVariable protected UnsignedIntegerFourBytes channelsMax = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable protected String protocolInfo;
	@UpnpStateVariable(sendEvents = false) protected UnsignedIntegerFourBytes idArrayToken = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable(sendEvents = false) protected boolean idArrayChanged = false;
	@UpnpStateVariable(sendEvents = false) protected String idList = "";
	@UpnpStateVariable(sendEvents = false) protected String channelList = "<ChannelList></ChannelList>";
	@UpnpStateVariable(sendEvents = false) protected int relative = 0;
	@UpnpStateVariable(sendEvents = false) protected UnsignedIntegerFourBytes absolute = new UnsignedIntegerFourBytes(0);

	public RadioService(ServiceManager serviceManager, RendererControl player) {
		super(serviceManager, player);
		protocolInfo = player.getTransportState();
	}

	private void setTransportState(TransportState state) {
		transportState = state;
		firePropertyChange("TransportState");
	}

	@UpnpAction
	public void play() throws ActionException {
		// Without a channel from SetChannel there is nothing to play, so the action fails before
		// the player is touched.
		if (uri.isEmpty())
			throw new ActionException(ErrorCode.ACTION_FAILED, "No channel");
		// The track is set on every Play, so a channel changed since the last Play takes effect
		// here.
		_player.setTrack(uri, metadata);
		try {
			_player.play(true);
		} catch (Exception e) {
			// TransportState becomes Playing only if this handler returns rather than throws;
			// Pause and Stop follow the same rule.
			handlePlayerException(e);
		}
		setTransportState(TransportState.Playing);
	}

	@UpnpAction
	public void pause() throws ActionException {
		try {
			_player.pause();
		} catch (Exception e) {
			handlePlayerException(e);
		}
		setTransportState(TransportState.Paused);
	}

	@UpnpAction
	public void stop() throws ActionException {
		try {
			_player.stop();
		} catch (Exception e) {
			handlePlayerException(e);
		}
		setTransportState(TransportState.Stopped);
	}

	@UpnpAction
	public void seekSecondAbsolute(@UpnpInputArgument(name = "Value", stateVariable = "Absolute") UnsignedIntegerFourBytes value) {
		// Seeking is not offered; the call is only logged, as is SeekSecondRelative.
		logUnimplementedAction("SeekSecondAbsolute");
	}

	@UpnpAction
	public void seekSecondRelative(@UpnpInputArgument(name = "Value", stateVariable = "Relative") int value) {
		logUnimplementedAction("SeekSecondRelative");
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Uri", stateVariable = "Uri"),
			@UpnpOutputArgument(name = "Metadata", stateVariable = "Metadata")})
	public void channel() {}

	@UpnpAction
	public void setChannel(@UpnpInputArgument(name = "Uri", stateVariable = "Uri") String uri,
						   @UpnpInputArgument(name = "Metadata", stateVariable = "Metadata") String metadata) {
		// Null arguments are stored as "", so the isEmpty check in play never meets null.
		this.uri = uri == null ? "" : uri;
		this.metadata = metadata == null ? "" : metadata;
		firePropertyChange("Uri");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TransportState"))
	public void transportState() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Id"))
	public void id() {}

	@UpnpAction
	public void setId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes value,
					  @UpnpInputArgument(name = "Uri", stateVariable = "Uri") String uri) throws ActionException {
		// No channel ids exist, so every id is refused; Read below does the same.
		throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "No such channel id: " + value);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Metadata", stateVariable = "Metadata"))
	public void read(@UpnpInputArgument(name = "Id", stateVariable = "Id") UnsignedIntegerFourBytes id) throws ActionException {
		throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "No such channel id: " + id);
	}

	/**
	 * Empty body: the output is the fixed empty ChannelList, whatever ids are asked for.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "ChannelList", stateVariable = "ChannelList"))
	public void readList(@UpnpInputArgument(name = "IdList", stateVariable = "IdList") String ids) {}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Token", stateVariable = "IdArrayToken"),
			@UpnpOutputArgument(name = "Array", stateVariable = "IdArray")})
	public void idArray() {}

	/**
	 * Always reports false, since IdArrayChanged never changes.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "IdArrayChanged"))
	public void idArrayChanged(@UpnpInputArgument(name = "Token", stateVariable = "IdArrayToken") UnsignedIntegerFourBytes token) {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ChannelsMax"))
	public void channelsMax() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ProtocolInfo"))
	public void protocolInfo() {}
}
