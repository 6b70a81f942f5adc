package com.evvera.android.bubbleupnp.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The app's in-app billing service (AndroidUpnpService.getSessionHelper()). The store behind it,
 * Google Play Billing, can't be had here, so this is a stand-in with no store connection: product
 * queries and purchases answer "billing unavailable" and nothing is ever bought. A caller (a test)
 * can give it the store's catalogue with setStoreProducts and mark a product as owned with
 * setOwned; a purchase of an owned product then succeeds.
 */
public class BillingService {

    public interface ProductsListener {
        void onProductsQueried(PurchaseResult result, ProductList products);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(PurchaseResult result, PurchaseData purchaseData);
    }

    private static ProductList storeProducts;
    private static final Set<String> ownedSkus = new HashSet<>();

    public static synchronized void setStoreProducts(ProductList products) {
        storeProducts = products;
    }

    public static synchronized void setOwned(String sku, boolean owned) {
        if (owned)
            ownedSkus.add(sku);
        else
            ownedSkus.remove(sku);
    }

    public synchronized boolean isPurchased(String sku) {
        return ownedSkus.contains(sku);
    }

    /**
     * Answers with the requested products the store lists; the query fails while the store can't
     * be reached.
     */
    public void queryProducts(boolean queryDetails, List<String> skus, ProductsListener listener) {
        ProductList found = new ProductList();
        PurchaseResult result;
        synchronized (BillingService.class) {
            if (storeProducts == null) {
                result = new PurchaseResult(PurchaseResult.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
            } else {
                for (String sku : skus) {
                    Product p = storeProducts.getProduct(sku);
                    if (p != null)
                        found.add(p);
                }
                result = new PurchaseResult(PurchaseResult.OK, "OK");
            }
        }
        listener.onProductsQueried(result, found);
    }

    /**
     * Only a product marked owned comes back as bought; any other purchase answers "billing
     * unavailable", as the store can't be reached.
     */
    public void purchase(Activity activity, String sku, int requestCode, PurchaseListener listener, String developerPayload) {
        if (isPurchased(sku)) {
            listener.onPurchaseFinished(new PurchaseResult(PurchaseResult.OK, "OK"),
                    new PurchaseData(sku, UUID.randomUUID().toString(), UUID.randomUUID().toString(), developerPayload));
        } else {
            listener.onPurchaseFinished(new PurchaseResult(PurchaseResult.BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
        }
    }

    /**
     * No store activity is ever started, so no result is this service's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
