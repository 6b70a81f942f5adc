package com.evvera.android.bubbleupnp.billing;

/**
 * A completed purchase: the product bought, the store's order id and purchase token, and the
 * developer payload given to purchase().
 */
public class PurchaseData {
    private final String sku;
    private final String orderId;
    private final String token;
    private final String developerPayload;

    public PurchaseData(String sku, String orderId, String token, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
