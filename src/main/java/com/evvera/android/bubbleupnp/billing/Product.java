package com.evvera.android.bubbleupnp.billing;

/**
 * A product the store sells: its id (sku), its title and its price as the store formats it.
 */
public class Product {
    private final String sku;
    private final String title;
    private final String price;

    public Product(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
