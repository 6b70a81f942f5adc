// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): where the SDK logs.
package com.onedrive.sdk.logger;

public interface ILogger {
    LoggerLevel getLoggingLevel();

    void logDebug(String message);

    void logError(String message, Throwable throwable);
}
