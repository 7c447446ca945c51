// Stand-in for the Google Play Billing library, which no registry serves: only the members that
// the billing bridge calls. It connects at once; product queries answer from a store catalogue
// that only its caller fills; a billing flow answers unpaid (USER_CANCELED, no purchase) unless a
// test has set the purchase that the next flow grants; owned purchases are none unless a test
// sets them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The store's catalogue by product id, as its console would list it. */
    public static final Map<String, ProductDetails> storeCatalogue = new LinkedHashMap<>();
    /** The purchases that the user owns and has not consumed. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    /** The purchase that the next billing flow grants, or null for an unpaid flow. */
    public static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = storeCatalogue.get(product.productId);
            if (details != null) {
                found.add(details);
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase granted = nextFlowPurchase;
        nextFlowPurchase = null;
        if (granted == null) {
            purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
        } else {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(granted);
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(ownedPurchases));
    }
}
