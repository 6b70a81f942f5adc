/*
 * Runs an inactivity action on a Handler once no tracked task has been running for a set number of
 * minutes. taskStarted cancels any pending action and increments the count. taskFinished
 * decrements it and, once the count reaches zero, posts the action again after the delay. State is
 * static and mutated under the class lock. init must supply the handler before enable, since
 * scheduling posts to it without a null check.
 */
package com.evvera.android.utils;

import android.os.Handler;

import java.util.Locale;
import java.util.logging.Logger;

public class Watchdog {

    private final static Logger LOGGER = Logger.getLogger(Watchdog.class.getName());
    /**
     * Number of running tasks; the action is scheduled only while this is zero.
     */
    private static int taskCount = 0;
    /**
     * Once set, enable refuses to turn the watchdog back on.
     */
    static boolean permanentlyDisabled = false;
    static boolean enabled = false;
    static Runnable inactivityAction;
    static int inactivityDelayMins;
    static Handler handler;
    static boolean verbose = false;
    static WatchdogListener listener;

    public interface WatchdogListener {
        void onTaskStarted(String name, int taskCount);
        void onTaskFinished(String name, int taskCount);
    }

    /**
     * Cancels only when enabled and idle, whatever the current delay. It returns true even if
     * nothing was pending.
     */
    public static boolean cancelScheduled() {
        synchronized(Watchdog.class) {
            if (!enabled || taskCount != 0 || handler == null) return false;
            handler.removeCallbacks(inactivityAction);
            if (verbose) LOGGER.severe("watchdog: cancelled inactivity action");
            return true;
        }
    }

    public static void disable() {
        synchronized(Watchdog.class) {
            if (!enabled) {
                LOGGER.warning("watchdog: already disabled");
                return;
            }
            // Any pending action is cancelled before enabled is cleared, because cancelScheduled
            // does nothing once disabled.
            cancelScheduled();
            enabled = false;
            if (verbose) LOGGER.severe("watchdog: disabled");
        }
    }

    public static void enable() {
        synchronized(Watchdog.class) {
            if (enabled) {
                LOGGER.warning("watchdog: already enabled");
                return;
            }
            if (permanentlyDisabled) {
                if (verbose) LOGGER.severe("watchdog: cannot enable: permanently disabled");
                return;
            }

            enabled = true;
            scheduleInactivityAction();
            if (verbose) LOGGER.severe("watchdog: enabled");
        }
    }

    public static int getTaskCount() {
        return taskCount;
    }

    public static void init(Handler handler, Runnable runnable, int inactivityDelayMins) {
        inactivityAction = runnable;
        Watchdog.handler = handler;
        setInactivityDelay(inactivityDelayMins);
    }

    public synchronized static void disablePermanently() {
        if (permanentlyDisabled) return;
        // disable runs first, while enabling is still allowed; setting the flag afterwards blocks
        // every later enable.
        disable();
        permanentlyDisabled = true;
        if (verbose) LOGGER.severe("watchdog: permanently disabled");
    }

    static boolean scheduleInactivityAction() {
        synchronized(Watchdog.class) {
            // A delay of 0 or less turns scheduling off. The delay is converted to milliseconds;
            // for example, 5 minutes posts after 300000 ms.
            if (!enabled || taskCount != 0 || inactivityDelayMins <= 0) {
                return false;
            }

            handler.postDelayed(inactivityAction, inactivityDelayMins * 60 * 1000);
            if (verbose) LOGGER.severe(String.format(Locale.ROOT,
                    "watchdog: schedule inactivity action in %d mins",
                    inactivityDelayMins));
            return true;
        }
    }

    public static void setVerbose(boolean value) {
        verbose = value;
    }

    /**
     * Only stores the value. An action already posted keeps its old delay, and the new one applies
     * at the next scheduling.
     */
    public static void setInactivityDelay(int inactivityDelayMins) {
        synchronized(Watchdog.class) {
            Watchdog.inactivityDelayMins = inactivityDelayMins;
            LOGGER.info(String.format(Locale.ROOT, "watchdog: set inactivity delay to %d mins", inactivityDelayMins));
        }
    }

    public static void setListener(WatchdogListener listener) {
        Watchdog.listener = listener;
    }

    public static synchronized void taskFinished(String description) {
        // Unbalanced calls are logged and ignored, so the count never goes below 0.
        if (taskCount == 0) {
            LOGGER.warning("watchdog: task count already 0: " + description);
            return;
        }

        taskCount--;

        if (verbose) LOGGER.severe(String.format(Locale.ROOT, "watchdog: %s--: %d", description, taskCount));

        // Posts the action only when this was the last running task.
        scheduleInactivityAction();

        if (listener != null) {
            listener.onTaskFinished(description, taskCount);
        }
    }

    public static void taskStarted(String description) {
        synchronized(Watchdog.class) {
            // Cancelled before incrementing, since cancelScheduled acts only while the count is
            // zero.
            cancelScheduled();
            taskCount++;

            if (verbose)
                LOGGER.severe(String.format(Locale.ROOT, "watchdog: %s++: %d", description, taskCount));

            // The listener is called while the class lock is held, as in taskFinished.
            if (listener != null) {
                listener.onTaskStarted(description, taskCount);
            }
        }
    }
}
