package com.evvera.upnp.openhome.service;

/**
 * Transport states of the OpenHome Playlist, Radio and Receiver services, as their TransportState
 * variable spells them.
 */
public enum TransportState {
    Playing,
    Paused,
    Stopped,
    Buffering
}
