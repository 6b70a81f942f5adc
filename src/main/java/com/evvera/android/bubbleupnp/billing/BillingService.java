package com.evvera.android.bubbleupnp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the in-app billing service: no store is reachable from here, so product queries
 * and purchases answer with the store's "billing unavailable" result. Nothing is ever bought: the
 * store holds a purchase only when a test's own call sets it so.
 */
public class BillingService {
    /** The Play Billing response code for "billing unavailable". */
    static final int BILLING_UNAVAILABLE = 3;

    public interface PurchaseListener {
        void onPurchaseFinished(PurchaseResult result, PurchaseData purchase);
    }

    public interface ProductsListener {
        void onProductsQueried(PurchaseResult result, ProductList products);
    }

    /** Unpaid: nothing in the app sets this; only a test's own call to setPaidForTest does. */
    private static boolean paid;

    private final Context context;

    public BillingService(Context context) {
        this.context = context;
    }

    public void queryProducts(boolean details, List<String> productIds, ProductsListener listener) {
        listener.onProductsQueried(new PurchaseResult(BILLING_UNAVAILABLE, "Billing unavailable"), new ProductList());
    }

    public void purchase(Activity activity, String productId, int requestCode, PurchaseListener listener, String payload) {
        listener.onPurchaseFinished(new PurchaseResult(BILLING_UNAVAILABLE, "Billing unavailable"), null);
    }

    /** For tests only: the store answers as if the user had bought the products (false: unpaid). */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /** Whether the store holds this user's purchase of the product. */
    public boolean isPurchased(String productId) {
        return paid;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
