package com.evvera.upnp.common;

/**
 * The Class NameValuePair.
 */
public class NameValuePair { 
	
	/** The key. */
	public final String key;
	
	/** The value. */
	public String value;
	
	/**
	 * Instantiates a new name value pair.
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public NameValuePair(String key, String value) {
		// key is final, but value stays public and mutable, so holders of the pair see later
		// changes to it.
		this.key = key;
		this.value = value;
	}
}
