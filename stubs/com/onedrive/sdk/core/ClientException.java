// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): a failed call, with its kind.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    private final OneDriveErrorCodes errorCode;

    public ClientException(String message, Throwable cause, OneDriveErrorCodes errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public boolean isError(OneDriveErrorCodes code) {
        return errorCode == code;
    }
}
