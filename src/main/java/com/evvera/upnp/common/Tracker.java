package com.evvera.upnp.common;

/**
 * The Interface Tracker.
 */
public interface Tracker {
}
