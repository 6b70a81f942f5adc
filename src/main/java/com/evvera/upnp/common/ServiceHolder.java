package com.evvera.upnp.common;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

/**
 * The Class ServiceHolder.
 */
public class ServiceHolder<T> extends DefaultServiceManager<T> {
	
	/**
	 * Instantiates a new service holder.
	 *
	 * @param serviceResource
	 *            the service resource
	 */
	protected ServiceHolder(LocalService<T> serviceResource) {
		// init() is called only after the superclass constructor has finished with the resource, so
		// every holder runs it once at construction.
		super(serviceResource);

		init();
	}

}
