package com.evvera.org.apache.http.impl.conn.h0;

@Deprecated
public class i_2 {

    private boolean b;
    private h_2 a;

    /**
     * Records the call, so a target set afterwards still gets b() called.
     */
    public void a() {
        b = true;
        if(a!=null)
            a.b();
    }

    public void b(h_2 target) {
        this.a = target;
        if(b)
            target.b();        // a() was called before the target was set
    }
}
