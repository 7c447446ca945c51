// Stand-in for the Google Play Billing library, which no registry serves: a purchase, read from its JSON
// record; its products are the record's productIds.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final List<String> products = new ArrayList<>();

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONArray ids = new JSONObject(originalJson).getJSONArray("productIds");
        for (int i = 0; i < ids.length(); i++) {
            products.add(ids.getString(i));
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return products;
    }
}
