/*
 * Adds a User-Agent header when the request has none, preferring the http.useragent parameter of
 * the request's params over the agent given to the constructor.
 */
package k.e.b.a.a.z0;

import java.io.IOException;

public class r_2 implements k.e.b.a.a.u {
    private final String l;

    public r_2() {
        this((String)null);
    }

    public r_2(String useragent) {
        this.l = useragent;
    }

    @Override
    public void a(k.e.b.a.a.s_2 request, f context) throws k.e.b.a.a.o_2, IOException {
        k.e.b.a.a.b1.a.i(request, "HTTP request");
        if (!request.containsHeader("User-Agent")) {
            String useragent = null;
            k.e.b.a.a.x0.f params = request.getParams();
            if (params != null) useragent = (String)params.c("http.useragent");
            // When both are null no header is added, as with the no-argument constructor and no
            // parameter set.
            if (useragent == null) useragent = this.l;
            if (useragent != null) request.addHeader("User-Agent", useragent);
        }
    }
}
