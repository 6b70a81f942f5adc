/*
 * Adapts Jetty's logging interface to android.util.Log under one tag. Warn and info always write,
 * while debug and ignore calls are dropped unless debug was enabled on this instance. Messages
 * with arguments are formatted by filling "{}" placeholders in order.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.util.Log;

import org.eclipse.jetty.util.log.Logger;

/**
 * Jetty's log written to the Android log (tag "Jetty"); debug output only when enabled.
 */
public class JettyAndroidLog implements Logger {
    private static final String TAG = "Jetty";
    private final String name;
    /**
     * Starts false, so a fresh logger emits no debug output.
     */
    private boolean debugEnabled;

    public JettyAndroidLog() {
        this("org.eclipse.jetty");
    }

    public JettyAndroidLog(String name) {
        this.name = name;
    }

    /**
     * Each argument replaces the next "{}", leftover arguments are appended after a space, and
     * unused placeholders stay as text. For example, "a {} b" with 1, 2 gives "a 1 b 2". With null
     * or empty args the message is returned unchanged, and a null message becomes "null".
     */
    private static String format(String msg, Object... args) {
        if (msg == null || args == null)
            return String.valueOf(msg);
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int brackets = msg.indexOf("{}", start);
            if (brackets < 0) {
                sb.append(msg.substring(start)).append(' ').append(arg);
                start = msg.length();
            } else {
                sb.append(msg, start, brackets).append(arg);
                start = brackets + 2;
            }
        }
        return sb.append(msg.substring(start)).toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void warn(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    @Override
    public void warn(Throwable thrown) {
        Log.w(TAG, thrown);
    }

    @Override
    public void warn(String msg, Throwable thrown) {
        Log.w(TAG, msg, thrown);
    }

    @Override
    public void info(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    @Override
    public void info(Throwable thrown) {
        // The Throwable-only overloads log an empty message with the stack trace.
        Log.i(TAG, "", thrown);
    }

    @Override
    public void info(String msg, Throwable thrown) {
        Log.i(TAG, msg, thrown);
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    @Override
    public void debug(String msg, Object... args) {
        if (debugEnabled)
            Log.d(TAG, format(msg, args));
    }

    @Override
    public void debug(Throwable thrown) {
        if (debugEnabled)
            Log.d(TAG, "", thrown);
    }

    @Override
    public void debug(String msg, Throwable thrown) {
        if (debugEnabled)
            Log.d(TAG, msg, thrown);
    }

    @Override
    public Logger getLogger(String name) {
        JettyAndroidLog logger = new JettyAndroidLog(name);
        // The child copies the current debug flag once; later setDebugEnabled calls on either
        // logger do not affect the other.
        logger.debugEnabled = debugEnabled;
        return logger;
    }

    @Override
    public void ignore(Throwable ignored) {
        if (debugEnabled)
            Log.d(TAG, "ignored", ignored);
    }
}
