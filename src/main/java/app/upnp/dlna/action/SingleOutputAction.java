package app.upnp.dlna.action;

import java.util.logging.Logger;

import s.c.a.i.q.e;
import s.c.a.i.t.o_2;
import s.c.a.i.x.n0;

public class SingleOutputAction<T> extends ReturnValueAction<T> {
    private static Logger logger9 = Logger.getLogger(SingleOutputAction.class.getName());

    public SingleOutputAction(s.c.a.h.b controlPoint, o_2 service, String actionName) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
    }

    @Override
    public void g(e invocation) {
        s.c.a.i.t.b outputName = invocation.a().c();
        s.c.a.i.o_2 arg = invocation.h(outputName);
        T val = null;
        // A missing output yields a null result, which makes getReturnValue throw rather than
        // return null.
        if (arg == null) {
            logger9.warning("cannot get output argument: " + outputName);
        } else {
            val = (arg.b() instanceof n0) ?
                    (T) ((n0) arg.b()).c() :
                    (T) arg.b();
        }
        // The latch is released whether or not a value was found.
        setResult(val);
    }
}
