/*
 * Serves the OpenHome Product service for a device with one source. Most values are fixed when it
 * is built: manufacturer and model text copied from the jupnp DeviceDetails, room and name from
 * the arguments, and a source list holding only "Playlist". Afterwards only the room, through
 * setRoom, and standby change; the source actions accept the one source and reject every other.
 * Query actions have empty bodies and return their state variables.
 */
package com.evvera.upnp.openhome.service;

import java.util.Locale;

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
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Product service: who made the device, its room and name, standby, and its one source,
 * the playlist.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Product"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Product", version = 1))
public class ProductService extends OpenHomeService {

	/**
	 * Used as both name and type of the single source, in SourceXml and in the SourceName and
	 * SourceType variables, so all three agree.
	 */
	static final String SOURCE_NAME = "Playlist";

	/**
	 * Variables with sendEvents false are only returned by actions; the others are also evented.
	 */
	@UpnpStateVariable(sendEvents = false) protected String manufacturerName = "";
	@UpnpStateVariable(sendEvents = false) protected String manufacturerInfo = "";
	@UpnpStateVariable(sendEvents = false) protected String manufacturerUrl = "";
	/**
	 * The info and image URI fields keep their empty defaults; nothing here sets them.
	 */
	@UpnpStateVariable(sendEvents = false) protected String manufacturerImageUri = "";
	@UpnpStateVariable(sendEvents = false) protected String modelName = "";
	@UpnpStateVariable(sendEvents = false) protected String modelInfo = "";
	@UpnpStateVariable(sendEvents = false) protected String modelUrl = "";
	@UpnpStateVariable(sendEvents = false) protected String modelImageUri = "";
	@UpnpStateVariable protected String productRoom = "";
	@UpnpStateVariable protected String productName = "";
	@UpnpStateVariable(sendEvents = false) protected String productInfo = "";
	@UpnpStateVariable(sendEvents = false) protected String productUrl = "";
	@UpnpStateVariable(sendEvents = false) protected String productImageUri = "";
	@UpnpStateVariable protected boolean standby = false;
	/**
	 * Fixed at one source at index 0, matching the single Source element in SourceXml.
	 */
	@UpnpStateVariable protected UnsignedIntegerFourBytes sourceCount = new UnsignedIntegerFourBytes(1);
	@UpnpStateVariable protected String sourceXml;
	@UpnpStateVariable protected UnsignedIntegerFourBytes sourceIndex = new UnsignedIntegerFourBytes(0);
	/**
	 * Space-separated list returned by the Attributes action; nothing here changes it.
	 */
	@UpnpStateVariable protected String attributes = "Info Time Volume";
	@UpnpStateVariable(sendEvents = false) protected String sourceName = SOURCE_NAME;
	@UpnpStateVariable(sendEvents = false) protected String sourceType = SOURCE_NAME;
	@UpnpStateVariable(sendEvents = false) protected boolean sourceVisible = true;
	/**
	 * Stays 0, since SourceXml is built once in the constructor and never rebuilt.
	 */
	@UpnpStateVariable(sendEvents = false) protected UnsignedIntegerFourBytes sourceXmlChangeCount = new UnsignedIntegerFourBytes(0);

	public ProductService(ServiceManager serviceManager, RendererControl player, DeviceDetails details, String room, String name) {
		super(serviceManager, player);
		// Manufacturer or model details may be absent, and then those fields keep their empty
		// defaults; each getter's result also goes through orEmpty, since a name or URI can be
		// null.
		if (details.getManufacturerDetails() != null) {
			manufacturerName = orEmpty(details.getManufacturerDetails().getManufacturer());
			manufacturerUrl = orEmpty(details.getManufacturerDetails().getManufacturerURI());
		}
		if (details.getModelDetails() != null) {
			modelName = orEmpty(details.getModelDetails().getModelName());
			modelInfo = orEmpty(details.getModelDetails().getModelDescription());
			modelUrl = orEmpty(details.getModelDetails().getModelURI());
		}
		productRoom = orEmpty(room);
		productName = orEmpty(name);
		// Locale.ROOT keeps the result independent of the host locale. It reads
		// "<SourceList><Source><Name>Playlist</Name><Type>Playlist</Type><Visible>true</Visible></Source></SourceList>".
		sourceXml = String.format(Locale.ROOT, "<SourceList><Source><Name>%s</Name><Type>%s</Type><Visible>true</Visible></Source></SourceList>", SOURCE_NAME, SOURCE_NAME);
	}

	/**
	 * Keeps state variables non-null: null becomes "", anything else, such as a URI, its toString.
	 */
	private static String orEmpty(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * The room can change after construction; a null room becomes "" and ProductRoom is raised.
	 */
	public void setRoom(String room) {
		productRoom = orEmpty(room);
		firePropertyChange("ProductRoom");
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Name", stateVariable = "ManufacturerName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ManufacturerInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ManufacturerUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ManufacturerImageUri")})
	public void manufacturer() {}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Name", stateVariable = "ModelName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ModelInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ModelUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ModelImageUri")})
	public void model() {}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Room", stateVariable = "ProductRoom"),
			@UpnpOutputArgument(name = "Name", stateVariable = "ProductName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ProductInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ProductUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ProductImageUri")})
	public void product() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Standby"))
	public void standby() {}

	@UpnpAction
	public void setStandby(@UpnpInputArgument(name = "Value", stateVariable = "Standby") boolean value) {
		// Only the flag is stored and announced; the player is not touched.
		standby = value;
		firePropertyChange("Standby");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceCount"))
	public void sourceCount() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceXml"))
	public void sourceXml() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceIndex"))
	public void sourceIndex() {}

	/**
	 * The playlist is the only source, so only index 0 is taken.
	 */
	@UpnpAction
	public void setSourceIndex(@UpnpInputArgument(name = "Value", stateVariable = "SourceIndex") UnsignedIntegerFourBytes value) throws ActionException {
		// Index 0 is accepted and changes nothing; any other, e.g. 1, fails with
		// ARGUMENT_VALUE_OUT_OF_RANGE.
		if (value.getValue() != 0)
			throw new ActionException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "Source index out of range: " + value);
	}

	@UpnpAction
	public void setSourceIndexByName(@UpnpInputArgument(name = "Value", stateVariable = "SourceName") String value) throws ActionException {
		// The match is case-sensitive: "playlist" or null fails with ARGUMENT_VALUE_INVALID.
		if (!SOURCE_NAME.equals(value))
			throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "No such source: " + value);
	}

	/**
	 * SystemName and Name both come from SourceName, so they are always equal.
	 */
	@UpnpAction(out = {
			@UpnpOutputArgument(name = "SystemName", stateVariable = "SourceName"),
			@UpnpOutputArgument(name = "Type", stateVariable = "SourceType"),
			@UpnpOutputArgument(name = "Name", stateVariable = "SourceName"),
			@UpnpOutputArgument(name = "Visible", stateVariable = "SourceVisible")})
	public void source(@UpnpInputArgument(name = "Index", stateVariable = "SourceIndex") UnsignedIntegerFourBytes index) throws ActionException {
		// Reuses the range check, so only index 0 returns the source; any other index fails before
		// output.
		setSourceIndex(index);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Attributes"))
	public void attributes() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceXmlChangeCount"))
	public void sourceXmlChangeCount() {}
}
