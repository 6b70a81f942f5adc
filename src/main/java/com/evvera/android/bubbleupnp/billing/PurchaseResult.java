package com.evvera.android.bubbleupnp.billing;

/**
 * The answer of a billing request: a response code in Play Billing's numbering (0 OK, 1 user
 * cancelled, 3 billing unavailable, 4 item unavailable, 7 item already owned) and its message.
 */
public class PurchaseResult {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;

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

    public boolean isSuccess() {
        return responseCode == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "PurchaseResult: " + responseCode + " " + message;
    }
}
