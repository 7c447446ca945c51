/*
 * Drives the three plug-ins from one Robolectric test method, in the order a Unity game would call
 * them. It builds the activity and swaps in a test WorkManager whose synchronous executor runs
 * work on the calling thread. It then runs the download, billing and anti-cheat parts, each only
 * when its system property is set. The parts share only the activity. Billing stocks the
 * BillingClient's static storeCatalogue before BillingManager connects, so queries and purchases
 * see those products. Every result is printed to standard out behind a [Unity] tag.
 */
package com.garbelor.astra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.garbelor.gameplatform.billing.BillingManager;
import com.garbelor.gameplatform.billing.BillingPlatformCallback;
import com.lormevia.mytestplugin.UnityBridge;
import com.solnefen.nativeplugin.XigncodePlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part for the three plug-ins under Robolectric: it starts the app's activity and
 * calls the plug-ins as the game's C# scripts do. Each part runs when its input is given:
 * -Drequests=PATH; -Dcatalogue=JSON -Dproducts=JSON -Dbuy=ID; -Duser=ID -Dseed=SEED.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnitysPart() throws Exception {
        // Sends Android log output to standard out, so plug-in log lines appear between the
        // [Unity] lines.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so the plug-ins get a live
        // activity as their context.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        // Each part is gated by its own property, so any mix of parts can run in one invocation,
        // and nothing runs if none is set.
        if (System.getProperty("requests") != null) {
            downloadBundles(activity, System.getProperty("requests"));
        }
        // Billing runs if any one of its three properties is set; a missing catalogue is then read
        // as an empty JSON array.
        if (System.getProperty("catalogue") != null || System.getProperty("products") != null
                || System.getProperty("buy") != null) {
            billing(activity);
        }
        if (System.getProperty("user") != null) {
            // A missing seed reaches XCGetCookie as an empty string rather than null.
            antiCheat(System.getProperty("user"), System.getProperty("seed", ""));
        }
    }

    /**
     * Mirrors the game's call order: construct the bridge with the activity, init, set the
     * notification texts, then start downloads from the request list file; the printouts
     * afterwards read the work state, byte count and shown notifications.
     */
    private void downloadBundles(Activity activity, String requestsJsonPath) throws Exception {
        // The instance is not kept; every later call goes through UnityBridge's static methods.
        new UnityBridge(activity);
        UnityBridge.init();
        // The first pair of texts is shown while downloading and the second when done, as
        // UnityBridgeTest checks for the done notification.
        UnityBridge.initNotification("Downloading", "Game data", "Download complete", "All game data is ready");
        UnityBridge.startDownloads(requestsJsonPath);

        // workId is the id of the work that startDownloads enqueued; get() waits on WorkManager's
        // future for that work's info.
        System.out.println("[Unity] work: " + WorkManager.getInstance(activity).getWorkInfoById(UnityBridge.workId).get().getState());
        System.out.println("[Unity] getDownloadedBytes: " + UnityBridge.getDownloadedBytes());
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            System.out.println("[Unity] notification: " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("[Unity] needsRestart: " + UnityBridge.needsRestart());
        UnityBridge.stopDownloads();
        // Drains the main looper so that anything stopDownloads left queued there runs before the
        // remaining notifications are counted.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[Unity] after stopDownloads, notifications showing: " + notificationManager.getActiveNotifications().length);
    }

    /**
     * Stocks the store from the catalogue, connects BillingManager with a callback that prints
     * every event, then optionally queries a JSON list of ids and buys one id.
     */
    private void billing(Activity activity) throws Exception {
        String catalogue = System.getProperty("catalogue", "[]");
        JSONArray products = new JSONArray(catalogue);
        // Each catalogue entry is a JSON object given to ProductDetails and keyed by its
        // productId, so a repeated id keeps the later entry.
        for (int i = 0; i < products.length(); i++) {
            ProductDetails details = new ProductDetails(products.getJSONObject(i).toString());
            BillingClient.storeCatalogue.put(details.getProductId(), details);
        }

        // init must come before the query and purchase below; BillingManagerTest shows that it
        // reports setup, and then any owned purchases, during the call.
        BillingManager billingManager = BillingManager.getInstance();
        billingManager.init(activity, new BillingPlatformCallback() {
            public void onBillingSetupFinished(int billingResultCode) {
                System.out.println("[Unity] onBillingSetupFinished(" + billingResultCode + ")");
            }

            public void onQueryProductDetails(String resultJson) {
                System.out.println("[Unity] onQueryProductDetails(" + resultJson + ")");
            }

            public void onPurchasesUpdated(String payloadJson) {
                System.out.println("[Unity] onPurchasesUpdated(" + payloadJson + ")");
            }

            public void onUnconsumedPurchasesUpdated(String payloadJson) {
                System.out.println("[Unity] onUnconsumedPurchasesUpdated(" + payloadJson + ")");
            }

            public void onPurchasesCanceled() {
                System.out.println("[Unity] onPurchasesCanceled()");
            }

            public void onPurchasesError(int code, String message) {
                System.out.println("[Unity] onPurchasesError(" + code + ", " + message + ")");
            }
        });
        if (System.getProperty("products") != null) {
            // products is a JSON array of product ids; ids the store does not hold are left out of
            // the reply.
            billingManager.queryProductDetails(System.getProperty("products"));
        }
        if (System.getProperty("buy") != null) {
            // As BillingManagerTest shows, buying an id that was never queried reports nothing to
            // the callback.
            billingManager.purchaseProduct(System.getProperty("buy"));
        }
    }

    /**
     * Calls the anti-cheat plug-in in the game's order: set the user, get a cookie for the seed,
     * lose and regain focus, then clean up.
     */
    private void antiCheat(String userId, String seed) {
        XigncodePlugin plugin = XigncodePlugin.CreateInstance();
        plugin.XCUserInfo(userId);
        System.out.println("[Unity] XCGetCookie: " + plugin.XCGetCookie(seed));
        // Focus false and then true reaches the client as pause and then resume, as
        // XigncodePluginTest checks.
        plugin.OnApplicationFocus(false);
        plugin.OnApplicationFocus(true);
        plugin.CleanUp();
    }
}
