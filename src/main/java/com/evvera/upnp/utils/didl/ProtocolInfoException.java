package com.evvera.upnp.utils.didl;

/**
 * A protocolInfo string that does not have the four parts "protocol:network:contentFormat:info".
 */
public class ProtocolInfoException extends Exception {

	public ProtocolInfoException(String protocolInfo) {
		super("invalid protocolInfo: " + protocolInfo);
	}
}
