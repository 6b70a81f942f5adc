package com.evvera.upnp.common;

import org.jupnp.model.action.ActionException;

/**
 * The Interface Listener.
 */
public interface Listener {

	/**
	 * Called with a named boolean value.
	 *
	 * @param name
	 *            Name of the variable
	 * @param value
	 *            New 'boolean' value of the variable
	 * @throws c
	 *             the UPnP exception
	 */
	void setFlag(String name, boolean value) throws ActionException;

}
