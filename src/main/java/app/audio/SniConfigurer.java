package app.audio;

import java.util.Collections;
import java.util.logging.Logger;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Names the host in the TLS handshake (Server Name Indication), so servers that host several
 * sites give the right certificate.
 */
public class SniConfigurer {

	private static final Logger LOG = Logger.getLogger(SniConfigurer.class.getName());

	public static void configure(String host, SSLSocket socket) {
		try {
			SSLParameters parameters = socket.getSSLParameters();
			parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
			socket.setSSLParameters(parameters);
		} catch (IllegalArgumentException e) {
			// an IP address or a name SNI does not allow
			LOG.warning("no SNI for " + host + ": " + e);
		}
	}
}
