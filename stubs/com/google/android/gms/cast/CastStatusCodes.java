/*
 * Names only the nine codes declared here, so any other code Play services knows, such as
 * CANCELED, gets the unknown-code string.
 */
package com.google.android.gms.cast;

/** Stand-in for Play services' Cast status codes (the codes the Cast API stand-in gives, and their names). */
public final class CastStatusCodes {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int INTERRUPTED = 14;
    public static final int TIMEOUT = 15;
    public static final int INVALID_REQUEST = 2001;
    public static final int APPLICATION_NOT_FOUND = 2004;
    public static final int APPLICATION_NOT_RUNNING = 2005;
    public static final int FAILED = 2100;

    private CastStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS: return "SUCCESS";
            case NETWORK_ERROR: return "NETWORK_ERROR";
            case INTERNAL_ERROR: return "INTERNAL_ERROR";
            case INTERRUPTED: return "INTERRUPTED";
            case TIMEOUT: return "TIMEOUT";
            case INVALID_REQUEST: return "INVALID_REQUEST";
            case APPLICATION_NOT_FOUND: return "APPLICATION_NOT_FOUND";
            case APPLICATION_NOT_RUNNING: return "APPLICATION_NOT_RUNNING";
            case FAILED: return "FAILED";
            default: return "unknown status code: " + statusCode;
        }
    }
}
