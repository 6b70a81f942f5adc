/*
 * Adds a typed result to UpnpAction. Subclasses store the parsed output through setResult, or by
 * assigning result and counting down done, and getReturnValue runs the action with awaitResult and
 * then returns that value. A null result is turned into an ActionException, so callers never
 * receive null.
 */
package app.upnp.dlna.action;

import org.jupnp.model.meta.Service;

public abstract class ReturnValueAction<T> extends UpnpAction {
    protected T result = null;

    public ReturnValueAction(org.jupnp.controlpoint.ControlPoint controlPoint, Service service,
                             String actionName) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
    }

    public T getReturnValue() throws org.jupnp.model.action.ActionException {
        awaitResult();
        if (result == null) {
            throw new org.jupnp.model.action.ActionException(-1,
                    String.format("unexpected: action %s: got null return value", getActionInvocation().getAction().getName()));
        }
        return result;
    }

    /**
     * Counting down releases the thread blocked in awaitResult; this must happen after result is
     * assigned.
     */
    protected void setResult(T result) {
        this.result = result;
        done.countDown();
    }
}
