// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): the kinds of failure.
package com.onedrive.sdk.core;

public enum OneDriveErrorCodes {
    AccessDenied,
    ActivityLimitReached,
    GeneralException,
    InvalidRange,
    InvalidRequest,
    ItemNotFound,
    NotSupported,
    QuotaLimitReached,
    ServiceNotAvailable,
    Timeout,
    Unauthenticated,
    AuthenticationCancelled,
    AuthenticationFailure;

    /** The code of an API error answer ("itemNotFound"), GeneralException when unknown. */
    public static OneDriveErrorCodes fromApiCode(String code) {
        if (code != null && !code.isEmpty()) {
            String name = Character.toUpperCase(code.charAt(0)) + code.substring(1);
            for (OneDriveErrorCodes value : values())
                if (value.name().equals(name))
                    return value;
        }
        return GeneralException;
    }
}
