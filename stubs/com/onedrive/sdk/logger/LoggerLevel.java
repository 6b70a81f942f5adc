// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): how much a logger is told.
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error,
    Debug
}
