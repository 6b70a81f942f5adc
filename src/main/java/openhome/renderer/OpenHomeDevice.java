/*
 * Wraps a discovered UPnP AV renderer as a local OpenHome device. create takes the remote device's
 * UDN and details, rewrites the description through overrideDescription, and copies the remote
 * icons into local icons that carry their bytes, using loadIcons and fetchIconData. It also builds
 * a RendererController for playback. setActive casts the inherited renderer field back to
 * RendererController to pass the flag on.
 */
package openhome.renderer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.HttpUtils;
import app.audio.MimeTypeUtils;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import upnp.renderer.OpenHomeServices;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;

public class OpenHomeDevice extends OpenHomeServices {
	private static final Logger log = Logger.getLogger(OpenHomeDevice.class.getName());

	protected OpenHomeDevice(UDN udn, DeviceDetails details, Icon[] icons, String room, String productName, RendererController renderer, OpenHomeServices.RendererSettings settings, CredentialsStore credentialsStore) throws ValidationException {
		super(udn, details, icons, room, productName, renderer, settings, credentialsStore);
	}


	public static OpenHomeDevice create(org.jupnp.controlpoint.ControlPoint upnpService, Device device, String ip, String room,
										String productName, String source_url, String localIpAddress, OpenHomeServices.RendererSettings settings, CredentialsStore credentialsStore, HttpClient httpClient) throws Exception {
		// The local UDN comes from the remote UDN's identifier string through jUPnP's Android
		// helper. If the RendererController constructor throws, for example because the renderer
		// has no playlist, no device is created and the exception reaches the caller.
		return new OpenHomeDevice(org.jupnp.android.AndroidUDN.uniqueSystemIdentifier(device.getIdentity().getUdn().getIdentifierString()),
				overrideDescription(device.getDetails(), ip,
						"Acme",
						"http://vendor.example/",
						source_url),
				loadIcons(device, httpClient), room, productName,
				new RendererController(upnpService, device, localIpAddress, settings),
				settings,
				credentialsStore);
	}


	/**
	 * Every name gets " (OpenHome)" appended, e.g. "Kitchen" becomes "Kitchen (OpenHome)". A
	 * non-null ip replaces the friendly name. A manufacturer other than the given one becomes "Old
	 * (given)". The model number becomes "existing (modelURL)" when the two differ, otherwise
	 * modelURL.
	 */
	private static DeviceDetails overrideDescription(DeviceDetails deviceDescription, String ip, String manufacturer, String manufacturerUrl, String modelURL) {
		String friendlyName = ip == null ? deviceDescription.getFriendlyName() : ip;

		String modelNumber = deviceDescription.getModelDetails().getModelNumber();

		String oldManufacturer = deviceDescription.getManufacturerDetails().getManufacturer();
		// manufacturer must not be null, because equals is called on it. oldManufacturer may be
		// null.
		if (!manufacturer.equals(oldManufacturer))
			oldManufacturer = formatLabel(oldManufacturer, manufacturer);

		// The manufacturer URL is replaced by manufacturerUrl and the model URI is kept. As a
		// worked case, model number "X1" with modelURL "u" yields "X1 (u)".
		return new DeviceDetails(
				appendOpenHomeSuffix(friendlyName),
				new ManufacturerDetails(oldManufacturer, manufacturerUrl),
				new org.jupnp.model.meta.ModelDetails(appendOpenHomeSuffix(deviceDescription.getModelDetails().getModelName()),
						appendOpenHomeSuffix(deviceDescription.getModelDetails().getModelDescription()),
						!modelURL.equals(modelNumber) ? formatLabel(modelNumber, modelURL) : modelURL,
						deviceDescription.getModelDetails().getModelURI()));
	}

	/**
	 * Icons whose bytes cannot be fetched, or whose URI cannot be rebuilt, are dropped. The order
	 * of the remaining icons is kept, and the result is an empty array when none succeed.
	 */
	private static Icon[] loadIcons(Device device, HttpClient httpClient) {
		Icon[] icons = device.getIcons();
		List<Icon> list = new ArrayList<Icon>();

		for (int i=0; i<icons.length; i++) {
			Icon icon = icons[i];
			byte[] iconData = fetchIconData(icon, httpClient);

			if (iconData != null) {
				URI uri = null;
				try {
					// Builds a relative URI from the remote path without its first character, plus
					// the query. For example, "/icons/a.png?s=1" becomes "icons/a.png?s=1", so the
					// path is expected to start with "/".
					uri = new URI(null, null, icon.getUri().getPath().substring(1), icon.getUri().getQuery(), null);
				} catch (URISyntaxException e) {
					log.warning(String.format("cannot create icon URI from %s: %s", icon.getUri(), e));
					// A bad URI skips only this icon. The loop goes on with the rest.
					continue;
				}
				Icon localIcon = new Icon(icon.getMimeType().toString(), icon.getWidth(), icon.getHeight(), icon.getDepth(), uri.toString(), iconData);
				list.add(localIcon);
			}
		}

		Icon[] result = new Icon[list.size()];
		list.toArray(result);
		return result;
	}

	public static String appendOpenHomeSuffix(String friendlyName) {
		return formatLabel(friendlyName, "OpenHome");
	}

	private static String formatLabel(String label, String label2) {
		return String.format("%s (%s)", label, label2);
	}

	/**
	 * Embedded bytes are returned as they are. Otherwise only a RemoteDevice can be fetched,
	 * because its normalizeURI resolves the icon URI against the device. An image content type
	 * must be found before the body is downloaded, and any exception gives null.
	 */
	protected static byte[] fetchIconData(Icon icon, HttpClient httpClient) {
		if (icon.getData() != null)
			return icon.getData();

		if (!(icon.getDevice() instanceof RemoteDevice)) {
			log.warning("Can't retrieve icon data of: " + icon.getDevice());
			return null;
		}

		String url = ((RemoteDevice) icon.getDevice()).normalizeURI(icon.getUri()).toString();

		try {
			String contentType = HttpUtils.getContentType(httpClient, url, null, 5000);
			if (contentType != null && contentType.startsWith("%s"))
				contentType = null;

			// A non-image type such as "text/html" is discarded. The extension guess below can
			// still accept a URL ending in ".png".
			if (contentType != null && !org.jupnp.util.MimeType.valueOf(contentType).getType().equals("image"))
				contentType = null;

			// try to guess content type based on URL extension
			if (contentType == null) {
				String ext = CommonUtils.extensionOf(url);
				if (ext != null) {
					contentType = MimeTypeUtils.getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
					if (contentType != null)
						log.fine("inferred icon content-type from URL extension: " + url);
				}
			}

			if (contentType == null) {
				log.warning("retrieving icon data of '" + url + "' failed, no image content type: " + contentType);
				return null;
			}

			// A second request downloads the body into a byte array. The first request only read
			// the content type.
			return httpClient.execute(new HttpGet(url), new HttpUtils.ByteArrayHandler());
		} catch (Exception e) {
			log.warning("retrieving icon data of '" + url + "' failed: " + org.seamless.util.Exceptions.unwrap(e));
		}
		return null;
	}

	public void setActive(boolean active) {
  		((RendererController)renderer).setActive(active);
	}

}
