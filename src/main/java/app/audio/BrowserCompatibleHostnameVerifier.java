/*
 * Checks a host name against a certificate's common and alternative names by delegating to the
 * inherited four-argument verify with false as its final flag, and names itself
 * BROWSER_COMPATIBLE.
 */
package app.audio;

import javax.net.ssl.SSLException;

public class BrowserCompatibleHostnameVerifier extends cz.msebera.android.httpclient.conn.ssl.AbstractVerifier {

	/**
	 * @throws SSLException
	 *             if verification failed.
	 */
	@Override
	public final void verify(final String host, final String[] cns, final String[] subjectAlts) throws SSLException {
		verify(host, cns, subjectAlts, false);
	}

	@Override
	public final String toString() {
		return "BROWSER_COMPATIBLE";
	}

}
