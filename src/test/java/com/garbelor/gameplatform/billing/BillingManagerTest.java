/*
 * Tests BillingManager end to end against the BillingClient's static store fields. Before each
 * test it clears the catalogue, the owned purchases and the next flow purchase, then stocks two
 * USD products. Every callback event is recorded in heard as a string. The tests check the order
 * and payload of what the game hears: setup and then owned purchases on init, queries that drop
 * unknown ids, purchase payloads priced from cached details, and the mapping to canceled or error.
 */
package com.garbelor.gameplatform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The billing bridge as the game drives it, with a callback that records what the game hears. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * A purchase naming three ids, one of which the store never holds, so payloads show how an
     * unknown id is handled.
     */
    private static final String PURCHASE_JSON = "{\"orderId\":\"GPA.1\",\"productIds\":[\"gem_100\",\"gem_500\",\"gem_unlisted\"]}";

    /**
     * Callback events in arrival order, each prefixed by its kind so that a test can strip the
     * prefix and parse the JSON left over.
     */
    private final List<String> heard = new ArrayList<>();
    private final BillingPlatformCallback callback = new BillingPlatformCallback() {
        public void onBillingSetupFinished(int billingResultCode) {
            heard.add("setup " + billingResultCode);
        }

        public void onQueryProductDetails(String resultJson) {
            heard.add("products " + resultJson);
        }

        public void onPurchasesUpdated(String payloadJson) {
            heard.add("purchased " + payloadJson);
        }

        public void onUnconsumedPurchasesUpdated(String payloadJson) {
            heard.add("unconsumed " + payloadJson);
        }

        public void onPurchasesCanceled() {
            heard.add("canceled");
        }

        public void onPurchasesError(int code, String message) {
            // Only the code is recorded; the tests compare it with a BillingErrorCode ordinal.
            heard.add("error " + code);
        }
    };
    private Activity activity;
    private BillingManager billingManager;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // These store fields are static and outlive each test, so they are reset here to keep one
        // test's purchases and catalogue out of the next.
        BillingClient.storeCatalogue.clear();
        BillingClient.ownedPurchases.clear();
        BillingClient.nextFlowPurchase = null;
        addToStore("{\"productId\":\"gem_100\",\"name\":\"100 Gems\",\"description\":\"A pouch\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}");
        addToStore("{\"productId\":\"gem_500\",\"name\":\"500 Gems\",\"description\":\"A chest\",\"priceAmountMicros\":3990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$3.99\"}");
        billingManager = BillingManager.getInstance();
    }

    private void addToStore(String json) throws Exception {
        ProductDetails details = new ProductDetails(json);
        BillingClient.storeCatalogue.put(details.getProductId(), details);
    }

    /**
     * The latest event; throws if nothing has been heard yet.
     */
    private String last() {
        return heard.get(heard.size() - 1);
    }

    @Test
    public void connectReportsSetupThenOwnedPurchases() throws Exception {
        // An owned purchase present before init lets the test see it reported right after setup.
        BillingClient.ownedPurchases.add(new Purchase(PURCHASE_JSON, "sig-owned"));
        billingManager.init(activity, callback);

        // Setup with code 0 comes first, and exactly one unconsumed event follows; its payload
        // carries the purchase JSON and signature unchanged.
        assertEquals("setup 0", heard.get(0));
        assertEquals(2, heard.size());
        JSONObject payload = new JSONObject(heard.get(1).substring("unconsumed ".length()));
        assertEquals(PURCHASE_JSON, payload.getString("originalJson"));
        assertEquals("sig-owned", payload.getString("signature"));
    }

    @Test
    public void queryReportsTheProductsTheStoreHolds() throws Exception {
        billingManager.init(activity, callback);
        // gem_unlisted is not in the store, so it must be absent from the reply while the stocked
        // products appear.
        billingManager.queryProductDetails("[\"gem_100\",\"gem_500\",\"gem_unlisted\"]");

        JSONArray products = new JSONArray(last().substring("products ".length()));
        JSONObject gem500 = null;
        for (int i = 0; i < products.length(); i++) {
            assertTrue(!products.getJSONObject(i).getString("productId").equals("gem_unlisted"));
            if (products.getJSONObject(i).getString("productId").equals("gem_500")) {
                gem500 = products.getJSONObject(i);
            }
        }
        assertNotNull(gem500);
        // inappType reads inapp although the catalogue JSON sets no product type.
        assertEquals("inapp", gem500.getString("inappType"));
        assertEquals("500 Gems", gem500.getString("name"));
        assertEquals("A chest", gem500.getString("description"));
        assertEquals(3990000, gem500.getLong("priceAmountMicros"));
        assertEquals("USD", gem500.getString("priceCurrencyCode"));
        assertEquals("$3.99", gem500.getString("formattedPrice"));
    }

    @Test
    public void grantedPurchasePaysTheGameThePriceOfItsCachedProducts() throws Exception {
        billingManager.init(activity, callback);
        // The query caches the product details that the purchase payload is priced from.
        billingManager.queryProductDetails("[\"gem_100\",\"gem_500\"]");
        BillingClient.nextFlowPurchase = new Purchase(PURCHASE_JSON, "sig-new");
        // The payload is built from the purchase in nextFlowPurchase, whose ids include more than
        // the product bought.
        billingManager.purchaseProduct("gem_500");

        JSONObject payload = new JSONObject(last().substring("purchased ".length()));
        // microPrice sums the cached products named by the purchase: 990000 for gem_100 plus
        // 3990000 for gem_500 gives 4980000; gem_unlisted was never cached, so it adds nothing,
        // and productDetails holds two entries.
        assertEquals(990000 + 3990000, payload.getLong("microPrice"));
        assertEquals("USD", payload.getString("currency"));
        assertEquals("sig-new", payload.getString("signature"));
        assertEquals(2, payload.getJSONArray("productDetails").length());
    }

    @Test
    public void failedPurchasesReachTheGameAsCanceledOrMappedError() throws Exception {
        billingManager.init(activity, callback);
        billingManager.queryProductDetails("[\"gem_100\"]");

        // nextFlowPurchase is still null from setUp, so the flow yields no purchase and the game
        // hears canceled.
        billingManager.purchaseProduct("gem_100");
        assertEquals("canceled", last());

        // Play's ITEM_UNAVAILABLE (4) reaches the game as the ordinal of BillingErrorCode's.
        billingManager.onPurchasesUpdated(new BillingResult(4, "gone"), null);
        assertEquals("error " + BillingErrorCode.ITEM_UNAVAILABLE.ordinal(), last());

        // gem_never_queried has no cached details, so purchaseProduct reports nothing and the
        // queued purchase is left unused.
        int heardBefore = heard.size();
        BillingClient.nextFlowPurchase = new Purchase(PURCHASE_JSON, "sig-never");
        billingManager.purchaseProduct("gem_never_queried");
        assertEquals(heardBefore, heard.size());
        assertNotNull(BillingClient.nextFlowPurchase);
    }
}
