package com.evvera.android.utils;

import android.util.Log;

import org.acra.ApplicationLogSource;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The app's log handler. Records always go to the Android log. While enabled, the last
 * maxRecords lines are kept for crash reports; while a log file is open, every line is also
 * appended to it.
 */
public class AcraLogConfig extends Handler implements ApplicationLogSource {

    private final ArrayDeque<String> records = new ArrayDeque<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private boolean enabled;
    private int maxRecords = 100;
    private String reportEmail;
    private PrintWriter logFile;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    public void setReportEmail(String reportEmail) {
        this.reportEmail = reportEmail;
    }

    public String getReportEmail() {
        return reportEmail;
    }

    /**
     * Without force, or without a path, any open log file is closed and false returned. Otherwise
     * the file is opened for appending; returns whether that worked.
     */
    public synchronized boolean openLogFile(String path, boolean force) {
        if (logFile != null) {
            logFile.close();
            logFile = null;
        }
        if (!force || path == null)
            return false;
        try {
            logFile = new PrintWriter(new FileWriter(path, true), true);
            return true;
        } catch (IOException e) {
            Log.w("AcraLogConfig", "cannot open log file " + path + ": " + e);
            return false;
        }
    }

    public synchronized boolean isLogFileOpen() {
        return logFile != null;
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null)
            return;
        String message = record.getMessage();
        if (record.getThrown() != null)
            message += "\n" + Log.getStackTraceString(record.getThrown());
        String tag = record.getLoggerName() == null ? "" : record.getLoggerName().substring(record.getLoggerName().lastIndexOf('.') + 1);
        int level = record.getLevel().intValue();
        Log.println(level >= Level.SEVERE.intValue() ? Log.ERROR : level >= Level.WARNING.intValue() ? Log.WARN : Log.INFO, tag, message);

        synchronized (this) {
            // dateFormat is not thread-safe, so it is used under the lock
            String line = dateFormat.format(new Date(record.getMillis())) + " " + record.getLevel() + " " + tag + ": " + message;
            if (enabled) {
                records.addLast(line);
                while (records.size() > maxRecords)
                    records.removeFirst();
            }
            if (logFile != null)
                logFile.println(line);
        }
    }

    @Override
    public synchronized String getApplicationLog() {
        return String.join("\n", records);
    }

    @Override
    public synchronized void flush() {
        if (logFile != null)
            logFile.flush();
    }

    @Override
    public synchronized void close() {
        if (logFile != null) {
            logFile.close();
            logFile = null;
        }
    }
}
