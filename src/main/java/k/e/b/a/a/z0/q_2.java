/*
 * Fills in a missing Host header on an outgoing request. The host comes from the p_2 that the
 * context's e() returns or, when that is null, from the remote address and port of a k.e.b.a.a.q_2
 * endpoint; requests that already have Host, and CONNECT requests for which ver.i(z.p) holds, pass
 * through unchanged.
 */
package k.e.b.a.a.z0;

import java.io.IOException;
import java.net.InetAddress;

import k.e.b.a.a.g0;
import k.e.b.a.a.h0;
import k.e.b.a.a.z;

public class q_2 implements k.e.b.a.a.u {
    @Override
    public void a(k.e.b.a.a.s_2 request, f context) throws k.e.b.a.a.o_2, IOException {
        k.e.b.a.a.b1.a.i(request, "HTTP request");

        g clientContext = g.a(context);

        h0 ver = request.getRequestLine().getProtocolVersion();
        if (request.getRequestLine().getMethod().equalsIgnoreCase("CONNECT") && ver.i(z.p)) {
            return;
        }

        if (!request.containsHeader("Host")) {
            k.e.b.a.a.p_2 targethost = clientContext.e();
            if (targethost == null) {
                k.e.b.a.a.k_2 endpoint = clientContext.c();
                if (endpoint instanceof k.e.b.a.a.q_2) {
                    k.e.b.a.a.q_2 socketEndpoint = (k.e.b.a.a.q_2)endpoint;
                    InetAddress address = socketEndpoint.getRemoteAddress();
                    int port = socketEndpoint.getRemotePort();
                    // A null address leaves targethost null, so the request falls through to the
                    // missing-host check below.
                    if (address != null) {
                        targethost = new k.e.b.a.a.p_2(address.getHostName(), port);
                    }
                }
                if (targethost == null) {
                    // With no host found, the request fails with g0 unless ver.i(z.p) holds, in
                    // which case it goes out without a Host header.
                    if (!ver.i(z.p)) {
                        throw new g0("Target host missing");
                    }
                    return;
                }
            }
            request.addHeader("Host", targethost.f());
        }
    }
}
