package com.evvera.android.bubbleupnp.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products a query found, by sku, in the order the store listed them.
 */
public class ProductList {
    private final Map<String, Product> products = new LinkedHashMap<>();

    public void add(Product product) {
        products.put(product.getSku(), product);
    }

    /**
     * Null when the store did not return that sku.
     */
    public Product getProduct(String sku) {
        return products.get(sku);
    }

    public List<Product> get() {
        return new ArrayList<>(products.values());
    }
}
