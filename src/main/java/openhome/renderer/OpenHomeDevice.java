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

import s.c.a.i.n_2;
import s.c.a.i.t.c;
import s.c.a.i.t.d;
import s.c.a.i.t.f;
import s.c.a.i.t.i_2;
import s.c.a.i.t.l_2;
import s.c.a.i.x.f0;

public class OpenHomeDevice extends OpenHomeServices {
	private static final Logger log = Logger.getLogger(OpenHomeDevice.class.getName());

	protected OpenHomeDevice(f0 deviceInfo, d descriptor, f[] icons, String room, String productName, RendererController renderer, OpenHomeServices.RendererSettings settings, CredentialsStore credentialsStore) throws n_2 {
		super(deviceInfo, descriptor, icons, room, productName, renderer, settings, credentialsStore);
	}


	public static OpenHomeDevice create(s.c.a.h.b upnpService, c device, String ip, String room,
										String productName, String source_url, String localIpAddress, OpenHomeServices.RendererSettings settings, CredentialsStore credentialsStore, HttpClient httpClient) throws Exception {
		return new OpenHomeDevice(f0.b(device.r().b().a()),
				overrideDescription(device.n(), ip,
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
	 * (given)". The model URL becomes "existing (modelURL)" when the two differ, otherwise
	 * modelURL.
	 */
	private static d overrideDescription(d deviceDescription, String ip, String manufacturer, String manufacturerUrl, String modelURL) {
		String friendlyName = ip == null ? deviceDescription.d() : ip;

		String modelUrl = deviceDescription.f().c();

		String oldManufacturer = deviceDescription.e().a();
		if (!manufacturer.equals(oldManufacturer))
			oldManufacturer = formatLabel(oldManufacturer, manufacturer);

		return new d(
				appendOpenHomeSuffix(friendlyName),
				new i_2(oldManufacturer, manufacturerUrl),
				new s.c.a.i.t.j_2(appendOpenHomeSuffix(deviceDescription.f().b()),
						appendOpenHomeSuffix(deviceDescription.f().a()),
						!modelURL.equals(modelUrl) ? formatLabel(modelUrl, modelURL) : modelURL,
						deviceDescription.f().d()));
	}

	/**
	 * Icons whose data can't be fetched or whose URI can't be rebuilt are dropped, so the array
	 * may be empty.
	 */
	private static f[] loadIcons(c device, HttpClient httpClient) {
		f[] icons = device.q();
		List<f> list = new ArrayList<f>();

		for (int i=0; i<icons.length; i++) {
			f icon = icons[i];
			byte[] iconData = fetchIconData(icon, httpClient);

			if (iconData != null) {
				URI uri = null;
				try {
					// Builds a relative URI with the leading character of the path dropped and the
					// query kept. For example, "/icons/a.png?s=1" becomes "icons/a.png?s=1".
					uri = new URI(null, null, icon.g().getPath().substring(1), icon.g().getQuery(), null);
				} catch (URISyntaxException e) {
					log.warning(String.format("cannot create icon URI from %s: %s", icon.g(), e));
					continue;
				}
				f localIcon = new f(icon.f(), icon.h(), icon.e(), icon.c(), uri, iconData);
				list.add(localIcon);
			}
		}

		f[] result = new f[list.size()];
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
	 * Embedded data is returned as is. Otherwise data is fetched only when icon.d() is an l_2. Any
	 * failure returns null instead of throwing.
	 */
	protected static byte[] fetchIconData(f icon, HttpClient httpClient) {
		if (icon.b() != null)
			return icon.b();

		if (!(icon.d() instanceof l_2)) {
			log.warning("Can't retrieve icon data of: " + icon.d());
			return null;
		}

		String url = ((l_2) icon.d()).P(icon.g()).toString();

		try {
			String contentType = HttpUtils.getContentType(httpClient, url, null, 5000);
			if (contentType != null && contentType.startsWith("%s"))
				contentType = null;

			if (contentType != null && !s.h.b.b.h(contentType).d().equals("image"))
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

			// Data is downloaded only once a content type is known, from the response or from the
			// URL extension.
			if (contentType == null) {
				log.warning("retrieving icon data of '" + url + "' failed, no image content type: " + contentType);
				return null;
			}

			return httpClient.execute(new HttpGet(url), new HttpUtils.ByteArrayHandler());
		} catch (Exception e) {
			log.warning("retrieving icon data of '" + url + "' failed: " + s.h.b.a.g(e));
		}
		return null;
	}

	public void setActive(boolean active) {
  		((RendererController)renderer).setActive(active);
	}

}
