/*
 * Stamps a Date header on responses with status 200 or more that lack one, taking the value from
 * a() of one h_2 shared by every instance.
 */
package k.e.b.a.a.z0;

import java.io.IOException;

import k.e.b.a.a.v;
import k.e.b.a.a.x;

public class u implements x {
    private static final h_2 l = new h_2();

    @Override
    public void c(v response, f context) throws k.e.b.a.a.o_2, IOException {
        k.e.b.a.a.b1.a.i(response, "HTTP response");
        int status = response.I().a();
        if (status >= 200 && !response.containsHeader("Date")) {
            response.setHeader("Date", l.a());
        }
    }
}
