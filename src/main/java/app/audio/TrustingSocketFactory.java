/*
 * Supplies TLS sockets to the HttpClient connection layer from an SSL context whose trust manager
 * combines the default store with a given key store. The constructor builds that context and sets
 * KeyStoreChecker as the hostname verifier on the library's default socket factory, which is kept
 * as the delegate. createSocket() hands out unconnected sockets from the custom context.
 * connectSocket applies SNI and leaves the connect itself to the delegate. The layered
 * createSocket wraps an existing socket and runs the hostname check itself.
 */
package app.audio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory which trusts the default CA store as well as the certificates of the given key store,
 * and which sets SNI on connected sockets unless the host is null or exempt.
 */


public class TrustingSocketFactory implements cz.msebera.android.httpclient.conn.scheme.LayeredSocketFactory {

	private static final Logger logger = Logger.getLogger(TrustingSocketFactory.class.getName());
	private SSLSocketFactory socketFactory;
	private cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory delegate;

	private static class KeyStoreChecker extends BaseHostnameVerifier {
		final KeyStore keyStore;

		public KeyStoreChecker(KeyStore keyStore) {
			this.keyStore = keyStore;
		}


		/**
		 * Skips hostname verification for certificates found in the key store.
		 */
		@Override
		public void h(String host, X509Certificate cert) throws SSLException {
			try {
				// isAllowed always returns false here. So the base check is skipped only when the
				// key store holds this exact certificate under some alias.
				if (!isAllowed(host) && keyStore.getCertificateAlias(cert) == null) {
					super.h(host, cert);
				}
			} catch (KeyStoreException e) {
				logger.warning("error: " + e);
			}
		}

		boolean isAllowed(String host) {
			return false;
		}
	}

	/**
	 * Trusts the default store and falls back to the given key store for the leaf certificate
	 */

	private static class CombinedTrustManager implements X509TrustManager {

		private X509TrustManager storeTrustManager;
		private X509TrustManager defaultTrustManager;

		/**
		 * Takes the first X509TrustManager from a factory loaded with the key store, then one from
		 * a factory initialised with null, which means the platform default store. If either is
		 * missing, construction fails.
		 */
		public CombinedTrustManager(KeyStore keystore) throws Exception {
			// trust the key store's certificates
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(keystore);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			if (trustManagers != null) {
				for (TrustManager tm : trustManagers) {
					if (tm instanceof X509TrustManager) {
						storeTrustManager = (X509TrustManager) tm;
						break;
					}
				}
			}

			if (storeTrustManager == null) {
				throw new Exception("could not find local trust manager");
			}

			// trust default trust manager
			tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore)null);
			trustManagers = tmf.getTrustManagers();

			if (trustManagers != null) {
				for (TrustManager tm : trustManagers) {
					if (tm instanceof X509TrustManager) {
						defaultTrustManager = (X509TrustManager) tm;
						break;
					}
				}
			}

			if (defaultTrustManager == null) {
				throw new Exception("could not find default trust manager");
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(certificates, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			try {
				defaultTrustManager.checkServerTrusted(certificates, authType);
			} catch (CertificateException e) {
				// Only when the default chain check fails is the leaf certificate checked alone
				// against the key store. A server certificate stored there therefore passes
				// without a chain to a default CA, and a second failure propagates.
				storeTrustManager.checkServerTrusted(new X509Certificate[]{certificates[0]}, authType);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Only the default issuers are advertised; the key store's certificates are left out.
			return defaultTrustManager.getAcceptedIssuers();
		}
	}

	public TrustingSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, Exception {
		// build the SSL context under which the socket will be created
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		// No key managers are passed, so no client certificate is offered.
		sslcontext.init(
				null,
				new TrustManager[] { new CombinedTrustManager(keyStore) },
				new SecureRandom());

		socketFactory = sslcontext.getSocketFactory();

		delegate = cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.getSocketFactory();
		// hostname verification that accepts certificates of the key store
		delegate.setHostnameVerifier(new KeyStoreChecker(keyStore));
	}

	/**
	 * A substring test, so any host containing the fragment anywhere is exempt, as is null.
	 */
	private boolean isExempt(String host) {
		// hosts which get no SNI
		return (host == null || host.contains("vendor-host.example"));
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return delegate.isSecure(sock);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, host, port, autoClose);
		try {
			// Closing the socket on a failed check keeps it from leaking before the error is
			// rethrown.
			delegate.getHostnameVerifier().verify(host, sslSocket);
		} catch (IOException e) {
			sslSocket.close();
			throw e;
		}
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Sockets made here come from the custom context, so connectSocket sees an SSLSocket and
		// sets SNI.
		return socketFactory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddr, int localPort,
	                cz.msebera.android.httpclient.params.HttpParams params) throws IOException, UnknownHostException, cz.msebera.android.httpclient.conn.ConnectTimeoutException {

		// A null or non-SSL socket, or an exempt host, skips SNI but still goes to the delegate.
		if (socket instanceof SSLSocket && !isExempt(host)) {
			SniConfigurer.configure(host, (SSLSocket) socket);
		}

		return delegate.connectSocket(socket, host, port, localAddr, localPort, params);
	}
}
