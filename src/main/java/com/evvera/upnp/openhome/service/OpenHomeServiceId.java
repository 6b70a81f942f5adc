/*
 * Service id fixed to the av-openhome-org namespace, with a pattern matching its URN form and an
 * id of 1 to 64 letters, digits, '_', '-', ':' or '.'.
 */
package com.evvera.upnp.openhome.service;

import java.util.regex.Pattern;

import org.jupnp.model.types.ServiceId;

public class OpenHomeServiceId extends ServiceId {
	public static final String DEFAULT_NAMESPACE = "av-openhome-org";
	public static final Pattern PATTERN = Pattern.compile("urn:av-openhome-org:serviceId:([a-zA-Z_0-9\\-:\\.]{1,64})");

	public OpenHomeServiceId(String value) {
		super(DEFAULT_NAMESPACE, value);
	}
}
