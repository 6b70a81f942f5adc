package app.upnp.dlna.action;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import s.c.a.i.q.e;
import s.c.a.i.t.o_2;
import s.c.a.i.x.n0;

/**
 * Fills the public fields of responseClass from the output arguments by position. The order comes
 * from the class's static String[] "fieldNames".
 */
public class ReflectiveOutputAction<T> extends ReturnValueAction<T> {
    private static final Logger logger8 = Logger.getLogger(ReflectiveOutputAction.class.getName());

    protected Class responseClass;

    public ReflectiveOutputAction(s.c.a.h.b controlPoint, o_2 service, String actionName, Class responseClass) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
        this.responseClass = responseClass;
    }

    /**
     * The finally block releases the latch on every path, including early returns, so the waiter
     * never sits out the timeout because of this method.
     */
    @Override
    public void g(e invocation) {
        s.c.a.i.q.b[] outputs = invocation.i();
        try {
            try {
                result = (T) responseClass.getConstructor().newInstance();
            } catch (Exception e) {
                logger8.warning(e.toString());
                return;
            }

            String[] fieldsNames;

            try {
                fieldsNames = (String[]) responseClass.getField("fieldNames").get(null);
            } catch (Exception e) {
                // Drops the empty instance so that getReturnValue fails instead of returning unset
                // fields.
                result = null;
                logger8.warning(e.toString());
                return;
            }

            // A count mismatch is only logged. With fewer outputs, the remaining fields keep their
            // defaults, and extra outputs are dropped below.
            if (outputs.length != fieldsNames.length) {
                logger8.warning(String.format("Action %s: expected output args: %s, got: %s",
                        invocation.a().f(), fieldsNames.length, outputs.length));
            }

            int i = 0;
            for (s.c.a.i.o_2 arg : outputs) {
                // Fields filled so far are kept, and the latch is still released in finally.
                if (i >= fieldsNames.length) {
                    logger8.warning(String.format("Action: %s: ignoring extra output args", invocation.a().f()));
                    return;
                }
                String fieldName = fieldsNames[i];
                Object val = null;
                try {
                    Field f = responseClass.getField(fieldName);
                    val = (arg.b() instanceof n0) ?
                            ((n0) arg.b()).c() :
                            arg.b();
                    f.set(result, val);
                } catch (Exception e) {
                    logger8.warning(String.format("Action: %s: %s=%s: %s class=%s",
                            invocation.a().f(), fieldName, arg, e, val != null ? val.getClass().getName() : ""));
                }
                ++i;
            }

        } finally {
            done.countDown();
        }
    }
}
