/*
 * Stand-in for the exception helpers of the seamless library that the app's build carried (jUPnP
 * keeps only unwrap, inherited here from org.jupnp.util.Exceptions): texts for an exception and
 * handling of thread interrupts.
 */
package org.seamless.util;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

public class Exceptions extends org.jupnp.util.Exceptions {

    /** Class and message of each exception in the cause chain, joined by " <- ". */
    public static String getCauseChainText(Throwable throwable) {
        StringBuilder text = new StringBuilder();
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (text.length() > 0) {
                text.append(" <- ");
            }
            text.append(getClassAndMessage(t));
        }
        return text.toString();
    }

    /** The message of the innermost cause, or its class name when it has none. */
    public static String getMessage(Throwable throwable) {
        Throwable cause = unwrap(throwable);
        String message = cause.getMessage();
        return message != null && !message.isEmpty() ? message : cause.getClass().getSimpleName();
    }

    /** Class name and message of the innermost cause. */
    public static String getErrorDescription(Throwable throwable) {
        return getClassAndMessage(unwrap(throwable));
    }

    /** Throws InterruptedException if this thread has been interrupted (and clears the flag). */
    public static void throwIfInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /** Sets this thread's interrupt flag again when the exception came from an interrupt. */
    public static void restoreInterrupt(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof InterruptedException || t instanceof InterruptedIOException
                    || t instanceof ClosedByInterruptException) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String getClassAndMessage(Throwable t) {
        return t.getMessage() != null ? t.getClass().getSimpleName() + ": " + t.getMessage() : t.getClass().getSimpleName();
    }
}
