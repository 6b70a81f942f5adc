package com.evvera.android.bubbleupnp.billing;

/** A purchase the store reports: its product id and token. */
public class PurchaseData {
    private final String sku;
    private final String token;

    public PurchaseData(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
