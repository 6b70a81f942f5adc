package app.upnp.dlna.action;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import s.c.a.i.q.e;
import s.c.a.i.s.i_2;
import s.c.a.i.t.o_2;

/**
 * A blocking action call: awaitResult hands the action to controlPoint and waits on a latch that
 * the success or failure callback releases.
 */
public class UpnpAction extends s.c.a.h.a {
    private static final Logger logger = Logger.getLogger(UpnpAction.class.getName());

    public static class ActionNotFoundException extends s.c.a.i.q.c {
        public String argumentName;

        public ActionNotFoundException(o_2 service, String actionName) {
            super(-1, "");
            this.argumentName = actionName;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class InterruptedActionException extends s.c.a.i.q.c {
        public InterruptedActionException(String actionName) {
            super(-1, "Interrupted action: " + actionName);
        }
    }

    @SuppressWarnings({"UnusedDeclaration", "unused"})
    public static class GenericActionException extends s.c.a.i.q.c {
        protected GenericActionException() {
            super((int) 0, null);
        }

    }

    /**
     * Copied into each action when it is constructed, so a change affects only actions created
     * afterwards.
     */
    public static int defaultTimeoutMs = 30000;

    public static void setDefaultTimeoutSeconds(int seconds) {
        // Example: 4 seconds gives 4000 ms. The product overflows int above about 2,147,483
        // seconds.
        defaultTimeoutMs = seconds * 1000;
        logger.info(String.format(Locale.ROOT, "default UPnP action timeout: %ds", seconds));
    }


    @SuppressWarnings("unused")
    public static int defaultShortTimeoutMs = 4000;
    private int timeoutMs = defaultTimeoutMs;

    protected s.c.a.h.b controlPoint;
    protected CountDownLatch done;
    private s.c.a.i.q.c failure;
    private String errorMessage;
    private i_2 failureResponse;
    private int retries = 0; // number of retries on failure
    /**
     * Volatile because run sets and clears it on the executing thread, while interruptWorker reads
     * and clears it on the waiting thread.
     */
    private volatile Thread worker;

    /**
     * All failure state is recorded before the latch is released, so awaitResult sees it once
     * await returns.
     */
    @Override
    public void c(e ait, i_2 operation, String defaultMsg) {
        if (worker != null) {
            logger.warning(String.format("%s: %s", l.a().f(), defaultMsg));
        }

        if (failure != null) {
            failure.printStackTrace();
        }

        errorMessage = defaultMsg;
        failure = l.c();
        failureResponse = operation;

        done.countDown();
    }

    @Override
    public void g(e ait) {
        done.countDown();
    }

    /**
     * Throws if the service has no action of that name. The exception keeps the name in
     * argumentName.
     */
    public UpnpAction(s.c.a.h.b controlPoint, o_2 service,
                      String actionName) throws ActionNotFoundException {
        super(new e());

        s.c.a.i.t.a action = service.a(actionName);
        if (action == null) {
            logger.warning("action not found: " + actionName);
            throw new ActionNotFoundException(service, actionName);
        }
        d().k(action);
        this.controlPoint = controlPoint;
    }

    /**
     * A rejected argument is only logged, and the action is still sent without it.
     */
    public void addArgument(String name, Object val) {
        try {
            d().n(name, val);
        } catch (Exception e) {
            logger.warning(String.format("cannot add argument %s=%s: %s", name, val, e));
        }
    }

    protected void interruptWorker() {
        // Read once into a local, because run's finally can clear the field at the same moment.
        Thread t = worker;
        if (t == null) {
            return;
        }
        t.interrupt();
        worker = null;
    }

    /**
     * Failure state and the latch are reset on each call, which lets a retry reuse this same
     * action.
     */
    public void awaitResult() throws s.c.a.i.q.c {
        String actionName = l.a().f();
        failure = null;
        errorMessage = null;
        failureResponse = null;
        done = new CountDownLatch(1);
        controlPoint.d(this);

        try {
            // On timeout or interruption, the executing thread is interrupted before throwing.
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                interruptWorker();
                throw new s.c.a.i.q.c(-1, "Action Timeout");
            }
        } catch (InterruptedException e) {
            interruptWorker();
            throw new InterruptedActionException(actionName);
        }

        // A failure takes precedence over the failure response and the message. Each retry waits 1
        // s, uses up one retry and recurses, and with the default of 0 the failure is thrown at
        // once.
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
            throw new s.c.a.i.q.c(-1, failureResponse.c());
        } else if (errorMessage != null) {
            throw new s.c.a.i.q.c(-1, errorMessage);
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
        // The thread name carries the action name while it runs and is restored afterwards.
        String actionName = l.a().f();

        worker = Thread.currentThread();

        String savedName = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("%s (%s)", savedName, actionName));

        try {
            super.run();
        } catch (s.c.a.m.c.b e) {
            logger.warning(String.format("action execution could not get router lock: %s: %s", actionName, e.getMessage()));
        } finally {
            Thread.currentThread().setName(savedName);
            // Cleared so that a later timeout does not interrupt this thread after it has moved
            // on.
            worker = null;
        }
    }
}
