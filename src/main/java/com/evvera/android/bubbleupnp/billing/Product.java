package com.evvera.android.bubbleupnp.billing;

/** A product the store offers: its id and formatted price. */
public class Product {
    private final String sku;
    private final String price;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
