package com.evvera.upnp.googlecast;

import java.util.logging.Logger;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.GET;

/**
 * The Class GoogleCastUtils.
 */
public class GoogleCastUtils {
	private static final Logger log = Logger.getLogger(GoogleCastUtils.class.getName());

	/**
	 * Fetch config.
	 *
	 * @param host
	 *            the host
	 * @return the config
	 */
	public static Config fetchConfig(final String host) {
		// A new adapter is built on each call. The endpoint is the same port 8008 used for icon
		// fetching.
		ConfigApi api = new RestAdapter.Builder().setEndpoint(buildEndpoint(host)).build()
				.create(ConfigApi.class);
		try {
			return api.getConfig();
		} catch (RetrofitError e) {
			log.warning(String.format("cannot get config for %s: %s", host, e));
			return null;
		}
	}

	private static String buildEndpoint(final String host) {
		return String.format("http://%s:8008", host);
	}

	/**
	 * The Interface ConfigApi.
	 */
	interface ConfigApi {

		/**
		 * Gets the config.
		 *
		 * @return the config
		 */
		@GET("/setup/eureka_info")
		Config getConfig();

	}

	/**
	 * The Class Config.
	 */
	public static class Config {

		/** The name. */
		public String name;

		/** The ethernet_connected. */
		public boolean ethernet_connected;

	}

}
