/*
 * Serves the OpenHome Sender service with fixed values: status Disabled, audio false, and empty
 * URL, metadata and attributes. Each action has an empty body and returns its state variable;
 * nothing here changes any of them after construction.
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

/**
 * OpenHome Sender service of a device that sends no Songcast audio: status Disabled.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Sender"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Sender", version = 1))
public class SenderService extends OpenHomeService {

	@UpnpStateVariable protected String presentationUrl = "";
	@UpnpStateVariable protected String metadata = "";
	@UpnpStateVariable protected boolean audio = false;
	/**
	 * Fixed for the service's lifetime, so control points always see the sender as disabled.
	 */
	@UpnpStateVariable protected String status = "Disabled";
	@UpnpStateVariable protected String attributes = "";

	public SenderService(ServiceManager serviceManager, RendererControl player) {
		super(serviceManager, player);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "PresentationUrl"))
	public void presentationUrl() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Metadata"))
	public void metadata() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Audio"))
	public void audio() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Status"))
	public void status() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Attributes"))
	public void attributes() {}
}
