package com.evvera.android.bubbleupnp.billing;

/** The outcome of a billing request: a store response code (0 = OK) and its message. */
public class PurchaseResult {
    private final int responseCode;
    private final String message;

    public PurchaseResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFailure() {
        return responseCode != 0;
    }
}
