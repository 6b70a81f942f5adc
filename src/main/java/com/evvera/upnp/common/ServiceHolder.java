package com.evvera.upnp.common;

import s.c.a.i.c;
import s.c.a.i.t.h_2;

/**
 * The Class ServiceHolder.
 */
public class ServiceHolder<T> extends c<T> {
	
	/**
	 * Instantiates a new service holder.
	 *
	 * @param serviceResource
	 *            the service resource
	 */
	protected ServiceHolder(h_2<T> serviceResource) {
		// l() is called only after the superclass constructor has finished with the resource, so
		// every holder runs it once at construction.
		super(serviceResource);

		l();
	}

}
