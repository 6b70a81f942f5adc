/*
 * When a UPnP action succeeds, fills a response object by reflection. It instantiates
 * responseClass through its public no-arg constructor, reads that class's static String array
 * fieldNames, and assigns the i-th output argument to the public field named by the i-th entry.
 * The built object becomes result, which callers read through getReturnValue. done is counted down
 * in the finally block, so the waiting caller is released on every exit, including early returns.
 */
package app.upnp.dlna.action;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedVariableInteger;

public class ReflectiveOutputAction<T> extends ReturnValueAction<T> {
    private static final Logger logger8 = Logger.getLogger(ReflectiveOutputAction.class.getName());

    protected Class responseClass;

    public ReflectiveOutputAction(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, String actionName, Class responseClass) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
        this.responseClass = responseClass;
    }

    @Override
    public void success(ActionInvocation invocation) {
        org.jupnp.model.action.ActionArgumentValue[] outputs = invocation.getOutput();
        try {
            try {
                // If construction fails, result is left as it was and the method returns, which
                // normally makes getReturnValue throw.
                result = (T) responseClass.getConstructor().newInstance();
            } catch (Exception e) {
                logger8.warning(e.toString());
                return;
            }

            String[] fieldsNames;

            try {
                // Without a readable static fieldNames array, result is reset to null, so
                // getReturnValue reports a failure instead of returning an empty object.
                fieldsNames = (String[]) responseClass.getField("fieldNames").get(null);
            } catch (Exception e) {
                result = null;
                logger8.warning(e.toString());
                return;
            }

            // A count mismatch is only logged; outputs are still paired with names by position.
            if (outputs.length != fieldsNames.length) {
                logger8.warning(String.format("Action %s: expected output args: %s, got: %s",
                        invocation.getAction().getName(), fieldsNames.length, outputs.length));
            }

            int i = 0;
            for (org.jupnp.model.VariableValue arg : outputs) {
                // Outputs beyond the last name are dropped, and fields already filled keep their
                // values.
                if (i >= fieldsNames.length) {
                    logger8.warning(String.format("Action: %s: ignoring extra output args", invocation.getAction().getName()));
                    return;
                }
                String fieldName = fieldsNames[i];
                Object val = null;
                try {
                    Field f = responseClass.getField(fieldName);
                    // An UnsignedVariableInteger is unwrapped to the value it holds so that a
                    // plain numeric field can accept it. A failed assignment only logs, and the
                    // loop continues with the next output.
                    val = (arg.getValue() instanceof UnsignedVariableInteger) ?
                            ((UnsignedVariableInteger) arg.getValue()).getValue() :
                            arg.getValue();
                    f.set(result, val);
                } catch (Exception e) {
                    logger8.warning(String.format("Action: %s: %s=%s: %s class=%s",
                            invocation.getAction().getName(), fieldName, arg, e, val != null ? val.getClass().getName() : ""));
                }
                ++i;
            }

        } finally {
            done.countDown();
        }
    }
}
