/*
 * Parses a device's capability JSON header plus its User-Agent into CastDeviceCapabilities.
 * Results are cached by UDN, so a later request that lacks the headers can reuse the last good
 * parse.
 */
package com.evvera.castv2.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import com.google.gson.JsonSyntaxException;

public class CastUtils {
	private static final Logger log = Logger.getLogger(CastUtils.class.getName());

	public static class CastDeviceCapabilities {

		public boolean hi_res_audio_supported;
		public boolean bluetooth_supported;
		private boolean _isChromecastV1;
		private boolean _hasOpusStutterBug;

		public static CastDeviceCapabilities fromHeaders(String capabilitiesStr, String userAgent) {

			if (capabilitiesStr == null) {
				log.warning("could not find header CAST-DEVICE-CAPABILITIES in request");
				return null;
			}

			if (userAgent == null) {
				log.warning("could not find header User-Agent in request");
				return null;
			}

			CastDeviceCapabilities capabilities;
			try {
				// Fields absent from the JSON keep false; the two underscore flags are then
				// overwritten from the User-Agent.
				capabilities = gson.fromJson(capabilitiesStr, CastDeviceCapabilities.class);
			} catch (JsonSyntaxException e) {
				log.warning("could not create json: " + e);
				return null;
			}
			capabilities._hasOpusStutterBug = userAgent.contains("1.29.10");

			// Example: bluetooth_supported false and a User-Agent containing "Linux armv7l" gives
			// true; bluetooth support alone forces false.
			capabilities._isChromecastV1 = !capabilities.bluetooth_supported &&
					userAgent.contains("Linux armv7l");
			
			return capabilities;
		}
		
		public boolean hasOpusStutterBug() {
			return _hasOpusStutterBug;
		}
		
		public boolean isChromecastV1() {
			return _isChromecastV1;
		}
		
	}
	
	static com.google.gson.Gson gson = new com.google.gson.Gson();
	/**
	 * Keyed by UDN and accessed only inside the synchronized getDeviceCapabilities.
	 */
	static Map<String, CastDeviceCapabilities> capabilitiesCache = new HashMap<String, CastDeviceCapabilities>();
	
	/**
	 * Freshly parsed headers win and refresh the cache; the cached entry for udn is returned only
	 * when parsing fails. A null udn skips the cache for both reading and writing.
	 */
	public synchronized static CastDeviceCapabilities getDeviceCapabilities(String udn, String capabilitiesStr, String userAgent) {
		
		CastDeviceCapabilities capabilities = CastDeviceCapabilities.fromHeaders(capabilitiesStr, userAgent);
		if (capabilities == null) {
			if (udn == null) {
				log.info("failed to get cast device capabilities from cache: no UDN to query");
				return null;
			}
			
			capabilities = capabilitiesCache.get(udn);
			if (capabilities == null) {
				log.info("failed to get cast device capabilities from cache: not in cache");
				return null;
			}
			log.info("got cast device capabilities from cache");
			return capabilities;
		}
		if (udn != null)
			capabilitiesCache.put(udn, capabilities);

		return capabilities;
	}
}
