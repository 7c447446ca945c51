// Stand-in for the Google Play Billing library, which no registry serves: a store product, read from
// its catalogue entry: productId, name, description, priceAmountMicros, priceCurrencyCode,
// formattedPrice, and type (inapp when left out). Without a price it has no one-time offer.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject json;

    public ProductDetails(String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type", BillingClient.ProductType.INAPP);
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return json.has("priceAmountMicros") ? new OneTimePurchaseOfferDetails() : null;
    }

    public final class OneTimePurchaseOfferDetails {
        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }
    }
}
