/*
 * Wraps a jupnp ActionCallback so that a caller can run a UPnP action synchronously. awaitResult
 * clears the previous failure state, creates a fresh one-shot latch, hands this callback to the
 * control point, and blocks until success or failure counts the latch down or timeoutMs passes.
 * run records the executing thread so that a timeout or an interrupt can interrupt it. Failures
 * are rethrown as ActionException, with optional retries after a one-second pause.
 */
package app.upnp.dlna.action;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;

public class UpnpAction extends org.jupnp.controlpoint.ActionCallback {
    private static final Logger logger = Logger.getLogger(UpnpAction.class.getName());

    /**
     * Carries the missing action's name in argumentName; the exception message is empty.
     */
    public static class ActionNotFoundException extends org.jupnp.model.action.ActionException {
        public String argumentName;

        public ActionNotFoundException(Service service, String actionName) {
            super(-1, "");
            this.argumentName = actionName;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class InterruptedActionException extends org.jupnp.model.action.ActionException {
        public InterruptedActionException(String actionName) {
            super(-1, "Interrupted action: " + actionName);
        }
    }

    @SuppressWarnings({"UnusedDeclaration", "unused"})
    public static class GenericActionException extends org.jupnp.model.action.ActionException {
        protected GenericActionException() {
            super(0, null);
        }

    }

    /**
     * Read only when an instance is created, so a change affects later instances only. For
     * example, setDefaultTimeoutSeconds(45) sets it to 45000.
     */
    public static int defaultTimeoutMs = 30000;

    public static void setDefaultTimeoutSeconds(int seconds) {
        defaultTimeoutMs = seconds * 1000;
        logger.info(String.format(Locale.ROOT, "default UPnP action timeout: %ds", seconds));
    }


    @SuppressWarnings("unused")
    public static int defaultShortTimeoutMs = 4000;
    /**
     * Copied once per instance; setTimeoutMs overrides it for this action only.
     */
    private int timeoutMs = defaultTimeoutMs;

    protected org.jupnp.controlpoint.ControlPoint controlPoint;
    protected CountDownLatch done;
    private org.jupnp.model.action.ActionException failure;
    private String errorMessage;
    private UpnpResponse failureResponse;
    private int retries = 0; // number of retries on failure
    /**
     * Written by the executing thread in run and cleared from the waiting thread in
     * interruptWorker, hence volatile.
     */
    private volatile Thread worker;

    @Override
    public void failure(ActionInvocation ait, UpnpResponse operation, String defaultMsg) {
        // Warns only while run has recorded a worker thread.
        if (worker != null) {
            logger.warning(String.format("%s: %s", actionInvocation.getAction().getName(), defaultMsg));
        }

        // Non-null here only if failure was already called during this attempt, because
        // awaitResult clears it before each execution.
        if (failure != null) {
            failure.printStackTrace();
        }

        errorMessage = defaultMsg;
        // Taken from the invocation itself and may be null; in that case awaitResult falls back to
        // failureResponse, then to errorMessage.
        failure = actionInvocation.getFailure();
        failureResponse = operation;

        done.countDown();
    }

    @Override
    public void success(ActionInvocation ait) {
        done.countDown();
    }

    public UpnpAction(org.jupnp.controlpoint.ControlPoint controlPoint, Service service,
                      String actionName) throws ActionNotFoundException {
        // findAction runs before the superclass constructor, so an unknown action name throws
        // before any invocation exists.
        super(new ActionInvocation(findAction(service, actionName)));
        this.controlPoint = controlPoint;
    }

    private static org.jupnp.model.meta.Action findAction(Service service, String actionName) throws ActionNotFoundException {
        org.jupnp.model.meta.Action action = service.getAction(actionName);
        if (action == null) {
            logger.warning("action not found: " + actionName);
            throw new ActionNotFoundException(service, actionName);
        }
        return action;
    }

    /**
     * Errors are only logged, and the action still runs without that input.
     */
    public void addArgument(String name, Object val) {
        try {
            getActionInvocation().setInput(name, val);
        } catch (Exception e) {
            logger.warning(String.format("cannot add argument %s=%s: %s", name, val, e));
        }
    }

    protected void interruptWorker() {
        // The local copy keeps run clearing worker at the same moment from causing a null
        // dereference.
        Thread t = worker;
        if (t == null) {
            return;
        }
        t.interrupt();
        worker = null;
    }

    /**
     * The resets must precede execute, because the callbacks from this execution write these
     * fields.
     */
    public void awaitResult() throws org.jupnp.model.action.ActionException {
        String actionName = actionInvocation.getAction().getName();
        failure = null;
        errorMessage = null;
        failureResponse = null;
        done = new CountDownLatch(1);
        controlPoint.execute(this);

        try {
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                interruptWorker();
                throw new org.jupnp.model.action.ActionException(-1, "Action Timeout");
            }
        } catch (InterruptedException e) {
            interruptWorker();
            throw new InterruptedActionException(actionName);
        }

        // Checked in order: failure first, then failureResponse, then errorMessage. Retries
        // recurse and decrement a counter that is never restored, so retries=2 allows up to three
        // executions in total, and later calls on the same instance get no retries.
        if (failure != null) {
            // retry if needed
            if (retries <= 0) {
                throw failure;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new InterruptedActionException(actionName);
            }
            retries--;
            logger.warning(String.format("retrying action %s on failure (%s)", actionName, failure));
            awaitResult();
        } else if (failureResponse != null) {
            throw new org.jupnp.model.action.ActionException(-1, failureResponse.getResponseDetails());
        } else if (errorMessage != null) {
            throw new org.jupnp.model.action.ActionException(-1, errorMessage);
        }

    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }


    @Override
    public void run() {
        String actionName = actionInvocation.getAction().getName();

        // While the action runs, the thread is renamed to "original (actionName)", and the finally
        // block restores the name and clears worker.
        worker = Thread.currentThread();

        String savedName = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("%s (%s)", savedName, actionName));

        try {
            super.run();
        } finally {
            Thread.currentThread().setName(savedName);
            worker = null;
        }
    }
}
