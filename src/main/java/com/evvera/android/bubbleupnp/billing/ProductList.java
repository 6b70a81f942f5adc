/*
 * Keeps queried products by id in the order they were first added. Adding an id again replaces its
 * product but keeps its position, and an unknown id returns null.
 */
package com.evvera.android.bubbleupnp.billing;

import java.util.LinkedHashMap;
import java.util.Map;

/** The products a query returned, by id. */
public class ProductList {
    private final Map<String, Product> products = new LinkedHashMap<>();

    public void add(Product product) {
        products.put(product.getSku(), product);
    }

    public Product getProduct(String sku) {
        return products.get(sku);
    }
}
