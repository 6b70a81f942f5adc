/*
 * Serves the OpenHome Receiver service for a player without Songcast. SetSender stores the
 * sender's URI and metadata and Sender returns them, Play always fails, and Stop only sets
 * TransportState to Stopped; the player is never called.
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

/**
 * OpenHome Receiver service of a device that takes no Songcast streams: it keeps the sender it is
 * given and refuses to play it.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Receiver"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Receiver", version = 1))
public class ReceiverService extends OpenHomeService {

	@UpnpStateVariable protected String uri = "";
	@UpnpStateVariable protected String metadata = "";
	@UpnpStateVariable(allowedValuesEnum = TransportState.class) protected TransportState transportState = TransportState.Stopped;
	@UpnpStateVariable protected String protocolInfo = "";

	public ReceiverService(ServiceManager serviceManager, RendererControl player) {
		super(serviceManager, player);
	}

	@UpnpAction
	public void play() throws ActionException {
		// Fails whatever sender is set, so TransportState never leaves Stopped.
		throw new ActionException(ErrorCode.ACTION_FAILED, "Songcast is not supported");
	}

	@UpnpAction
	public void stop() {
		// No player call is needed, since nothing is ever started here; the state is still set and
		// announced.
		transportState = TransportState.Stopped;
		firePropertyChange("TransportState");
	}

	@UpnpAction
	public void setSender(@UpnpInputArgument(name = "Uri", stateVariable = "Uri") String uri,
						  @UpnpInputArgument(name = "Metadata", stateVariable = "Metadata") String metadata) {
		// Null arguments are stored as "", matching the field defaults.
		this.uri = uri == null ? "" : uri;
		this.metadata = metadata == null ? "" : metadata;
		firePropertyChange("Uri");
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Uri", stateVariable = "Uri"),
			@UpnpOutputArgument(name = "Metadata", stateVariable = "Metadata")})
	public void sender() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ProtocolInfo"))
	public void protocolInfo() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TransportState"))
	public void transportState() {}
}
