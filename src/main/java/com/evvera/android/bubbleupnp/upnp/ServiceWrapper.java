package com.evvera.android.bubbleupnp.upnp;

import s.c.a.b;
import s.c.a.g.c;
import s.c.a.g.d;

/**
 * Forwards most calls to the wrapped instance, but answers with its own configuration and its own
 * router.
 */
public class ServiceWrapper implements c {

    final private b delegate;
    final private d configuration;
    final private s.c.a.g.f.d router;

    public ServiceWrapper(b delegate, d configuration) {
        this.delegate = delegate;
        this.configuration = configuration;
        // Runs during construction, so an override of createRouter sees subclass fields still
        // unset.
        this.router = createRouter();
        c().B(router.d());
    }

    protected s.c.a.g.f.d createRouter() {
        return new s.c.a.g.f.d(this);
    }

    @Override
    public d a() {
        return configuration;
    }

    @Override
    public s.c.a.j.b b() {
        // Builds a new object on every call; nothing is cached.
        return new s.c.a.g.b(this);
    }

    @Override
    public s.c.a.k.d c() {
        return delegate.c();
    }

    @Override
    public s.c.a.g.f.d d() {
        return router;
    }

    @Override
    public s.c.a.m.a e() {
        return delegate.e();
    }

    @Override
    public s.c.a.h.b f() {
        return delegate.f();
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }


}
