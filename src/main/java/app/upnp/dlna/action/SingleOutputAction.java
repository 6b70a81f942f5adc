/*
 * Takes the value of the action's first output argument as the result, unwrapping
 * UnsignedVariableInteger to the value it holds. The cast to T is unchecked, so a type mismatch
 * shows up only where the caller uses the value. If the argument is absent, null is stored, which
 * getReturnValue turns into an ActionException; setResult releases the waiting caller on both
 * paths.
 */
package app.upnp.dlna.action;

import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedVariableInteger;

public class SingleOutputAction<T> extends ReturnValueAction<T> {
    private static Logger logger9 = Logger.getLogger(SingleOutputAction.class.getName());

    public SingleOutputAction(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, String actionName) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
    }

    @Override
    public void success(ActionInvocation invocation) {
        org.jupnp.model.meta.ActionArgument outputName = invocation.getAction().getFirstOutputArgument();
        org.jupnp.model.VariableValue arg = invocation.getOutput(outputName);
        T val = null;
        if (arg == null) {
            logger9.warning("cannot get output argument: " + outputName);
        } else {
            val = (arg.getValue() instanceof UnsignedVariableInteger) ?
                    (T) ((UnsignedVariableInteger) arg.getValue()).getValue() :
                    (T) arg.getValue();
        }
        setResult(val);
    }
}
