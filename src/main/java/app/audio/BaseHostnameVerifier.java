package app.audio;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier;

/**
 * A browser-compatible host name check whose certificate step, h(host, cert), subclasses may
 * replace (HttpClient's own verifier makes it final).
 */
public abstract class BaseHostnameVerifier implements X509HostnameVerifier {
    private final BrowserCompatibleHostnameVerifier checker = new BrowserCompatibleHostnameVerifier();

    /** Checks host against the certificate's names; throws when it does not match. */
    public void h(String host, X509Certificate cert) throws SSLException {
        checker.verify(host, cert);
    }

    @Override
    public void verify(String host, SSLSocket ssl) throws IOException {
        Certificate[] certs = ssl.getSession().getPeerCertificates();
        h(host, (X509Certificate) certs[0]);
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            h(host, (X509Certificate) session.getPeerCertificates()[0]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void verify(String host, X509Certificate cert) throws SSLException {
        h(host, cert);
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        checker.verify(host, cns, subjectAlts);
    }
}
