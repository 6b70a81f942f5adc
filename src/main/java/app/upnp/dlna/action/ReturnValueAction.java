package app.upnp.dlna.action;

import s.c.a.i.t.o_2;

public abstract class ReturnValueAction<T> extends UpnpAction {
    protected T result = null;

    public ReturnValueAction(s.c.a.h.b controlPoint, o_2 service,
                             String actionName) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
    }

    /**
     * Blocks until the action completes. A completed call with no value is reported as an error
     * instead of returning null.
     */
    public T getReturnValue() throws s.c.a.i.q.c {
        awaitResult();
        if (result == null) {
            throw new s.c.a.i.q.c(-1,
                    String.format("unexpected: action %s: got null return value", d().a().f()));
        }
        return result;
    }

    /**
     * The value is stored before the latch is released, so the waiting thread sees it.
     */
    protected void setResult(T result) {
        this.result = result;
        done.countDown();
    }
}
