// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): logs to java.util.logging.
package com.onedrive.sdk.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLogger implements ILogger {
    private static final Logger LOG = Logger.getLogger("OneDriveSDK");

    @Override
    public LoggerLevel getLoggingLevel() {
        return LoggerLevel.Error;
    }

    @Override
    public void logDebug(String message) {
        LOG.fine(message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        LOG.log(Level.WARNING, message, throwable);
    }
}
