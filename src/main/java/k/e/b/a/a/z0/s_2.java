/*
 * Decides whether a response carries Connection: Close. The listed error statuses always get it.
 * Otherwise, unless Close is already set, a body of unknown length can force it. Failing that, the
 * request kept by the context decides through its Connection header or its protocol version.
 */
package k.e.b.a.a.z0;

import java.io.IOException;

import k.e.b.a.a.d0;
import k.e.b.a.a.h0;
import k.e.b.a.a.v;
import k.e.b.a.a.x;
import k.e.b.a.a.z;

public class s_2 implements x {
    @Override
    public void c(v response, f context) throws k.e.b.a.a.o_2, IOException {
        k.e.b.a.a.b1.a.i(response, "HTTP response");
        g clientContext = g.a(context);
        int status = response.I().a();

        if (status == 400 || status == 408 || status == 411 || status == 413 || status == 414 || status == 503 || status == 501) {
            response.setHeader("Connection", "Close");
        } else {
            d0 explicit = response.getFirstHeader("Connection");
            if (explicit == null || !"Close".equalsIgnoreCase(explicit.getValue())) {
                k.e.b.a.a.m_2 entity = response.getEntity();
                if (entity != null) {
                    h0 ver = response.I().getProtocolVersion();
                    // Example: a length of -1 with no chunking closes. With chunking it closes
                    // only when ver.i(z.p) holds; otherwise the request check below runs.
                    if (entity.getContentLength() < 0L && (!entity.isChunked() || ver.i(z.p))) {
                        response.setHeader("Connection", "Close");
                        return;
                    }
                }

                k.e.b.a.a.r_2 request = clientContext.d();
                if (request != null) {
                    d0 hdrsExpl = request.getFirstHeader("Connection");
                    if (hdrsExpl != null) {
                        // The request's Connection value is copied as is. Without one, Close is
                        // set only when the request version satisfies i(z.p).
                        response.setHeader("Connection", hdrsExpl.getValue());
                    } else if (request.getProtocolVersion().i(z.p)){
                        response.setHeader("Connection", "Close");
                    }
                }
            }
        }
    }
}
