/*
 * Wraps Google Play Billing for one-time in-app products and passes results on to a
 * BillingPlatformCallback as int codes and JSON strings. init must run first: it builds the
 * client, connects it, and once setup finishes it reports any purchases not yet consumed.
 * queryProductDetails fills the shared ProductManager cache. purchaseProduct reads that cache to
 * start a purchase, and makeBillingPayload reads it to attach price data. The client delivers
 * purchase results back to onPurchasesUpdated, because this object is registered as its listener.
 */
package com.garbelor.gameplatform.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The private constructor means the only instance comes from getInstance, so every caller shares
 * one client, callback and product cache.
 */
class BillingManager private constructor() : PurchasesUpdatedListener {
    companion object {
        const val TAG = "hyplatform"

        private var instance : BillingManager? = null
        @JvmStatic
        @Synchronized
        fun getInstance() : BillingManager {
            // The instance is created on first use, and @Synchronized keeps two threads from each
            // building their own.
            if(instance == null)
                instance = BillingManager()
            return instance as BillingManager
        }
    }
    /**
     * These are lateinit, so calling queryProductDetails, purchaseProduct or
     * preprocessUnconsumedPurchases before init throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity : Activity
    private lateinit var mBillingClient : BillingClient
    private lateinit var mBillingCallback : BillingPlatformCallback
    /**
     * One cache is shared by the detail query, the purchase flow and payload building, so details
     * fetched earlier decide what later purchases can use.
     */
    private var mProductDetailContext = ProductManager()

    /**
     * 初始化 BillingClient init
     */
    fun init(activity: Activity, billingPlatformCallback: BillingPlatformCallback) : Boolean{
        mActivity = activity
        mBillingCallback = billingPlatformCallback

        Log.d(TAG, "BillingClient init...")

        // Only exceptions thrown while building or starting the connection return false here;
        // results that arrive later come through the listener.
        try {

            //build
            mBillingClient = BillingClient
                    .newBuilder(activity.applicationContext)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build()

            //startConnect
            mBillingClient.startConnection(object : BillingClientStateListener {

                // The raw response code is forwarded, and the unconsumed-purchase query runs after
                // it whatever that code is.
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    billingPlatformCallback.onBillingSetupFinished(billingResult.responseCode)
                    Log.d(TAG, "onBillingSetupFinished = ${BillingClient.BillingResponseCode.OK}")
                    //處理尚未消耗的購買
                    preprocessUnconsumedPurchases()
                }

                // A lost connection is reported through the same setup callback, as the ordinal of
                // SERVICE_UNAVAILABLE.
                override fun onBillingServiceDisconnected() {
                    Log.d(TAG, "BillingClient connection lost")
                    billingPlatformCallback.onBillingSetupFinished(BillingErrorCode.SERVICE_UNAVAILABLE.ordinal)
                }
            });

        } catch (e: Exception) {
            Log.d(TAG, e.toString())
            return false
        }

        return true
    }

    /**
     * @param productsJson: json string array
     */
    fun queryProductDetails(productsJson: String)
    {
        // 使用 Gson 將 JSON 字符串解析為產品ID列表
        val gson = Gson()
        val productIdType = object : TypeToken<List<String>>() {}.type
        // For example, ["coin_100","coin_500"] becomes two product entries, each typed INAPP.
        val productIds = gson.fromJson(productsJson, productIdType) as List<String>

        val productDetailList : ArrayList<QueryProductDetailsParams.Product> = arrayListOf<QueryProductDetailsParams.Product>()

        for(id in productIds) {
            val queryProduct = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            productDetailList.add(queryProduct)
        }
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productDetailList)
                .build()

        // The response code is ignored. Whatever details are returned are merged into the cache,
        // and the callback gets JSON built from the cache, not only this reply.
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams){
            _, productDetailsList ->
            mProductDetailContext.addProductDetails(productDetailsList)
            mBillingCallback.onQueryProductDetails(mProductDetailContext.queryPlatformProductDetailsToJson())
        }
    }


    /**
     * order production
     */
    fun purchaseProduct(productId : String)
    {
        val selectedItemList = ArrayList<BillingFlowParams.ProductDetailsParams>()
        // This is null when no earlier queryProductDetails reply held the ID; the purchase then
        // stops with only a console line and no callback.
        val productDetails = mProductDetailContext.getProductDetails(productId)
        if(productDetails == null){
            println("Billing : " + "Not found production (" + productId + ")")
            return
        }else {
            val productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productDetails)
                            .build();
            selectedItemList.add(productDetailsParams)
        }

        val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(selectedItemList)
                .build()

        // The outcome arrives later through onPurchasesUpdated. The immediate result is discarded.
        mBillingClient.launchBillingFlow(mActivity, billingFlowParams)
    }


    /**
     * PurchasesUpdatedListener::onPurchasesUpdated
     * @param billingResult
     * @param purchases
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {

        Log.d(TAG, "onPurchasesUpdated : " + billingResult.responseCode);

        try{
            // An OK result with a list sends one payload per purchase. An OK result with a null
            // list goes to the error branch below.
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                Log.d(TAG, "Billing : PurchasesUpdated OK");
                purchases?.let { it ->
                    for (purchase in it) {
                        mBillingCallback.onPurchasesUpdated(makeBillingPayload(purchase))
                    }
                }
            }else if(billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
                Log.d(TAG, "Billing : User Canceled");
                mBillingCallback.onPurchasesCanceled()

            }else{
                // The Play code is mapped through FromBillingError, and that enum's ordinal is
                // sent along with the result's text.
                mBillingCallback.onPurchasesError(
                        BillingErrorCode
                                .FromBillingError(billingResult.responseCode)
                                .ordinal,
                        billingResult.toString()
                )
            }
        }catch (e:Exception){
            // Exceptions here, including ones thrown from the callback or while building a
            // payload, are reported as SERVICE_UNAVAILABLE.
            mBillingCallback.onPurchasesError(BillingErrorCode.SERVICE_UNAVAILABLE.ordinal, e.toString())
        }

    }


    /**
     * Builds JSON with the total price, the currency, the signature, the raw purchase JSON and the
     * cached details. For example, two products at 990000 and 1990000 micros give microPrice
     * 2980000.
     */
    private fun makeBillingPayload(purchase : Purchase) : String{
        val signature = purchase.signature
        val originalJson = purchase.originalJson
        val dataList : ArrayList<PlatformProductDetail> = arrayListOf()
        var microPrice : Long = 0
        var currency : String = ""
        for(productId in purchase.products) {

            // Products missing from the cache are skipped and add nothing, so if the cache is
            // empty the result is microPrice 0 and an empty currency.
            val data = mProductDetailContext.getPlatformProductDetails(productId)
            if(data != null) {
                dataList.add(data)
                microPrice += data.priceAmountMicros ?: 0
                // When several products are found, the currency of the last one wins.
                currency = data.priceCurrencyCode ?: ""
            }
        }

        val payLoad = mapOf(
                "microPrice" to microPrice,
                "currency" to currency,
                "signature" to signature,
                "originalJson" to originalJson,
                "productDetails" to dataList)

        val gson = Gson()
        return gson.toJson(payLoad)
    }

    /**
     * Reports every owned INAPP purchase through onUnconsumedPurchasesUpdated. This method neither
     * consumes nor acknowledges them.
     */
    fun preprocessUnconsumedPurchases() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        // This runs straight after setup, often before any queryProductDetails reply, so the
        // payloads may have no price or detail data. Results that are not OK are dropped silently.
        mBillingClient.queryPurchasesAsync(queryPurchasesParams){
            billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                Log.d(TAG, "onQueryPurchasesResponse : " + purchases.size);
                purchases?.let { it ->
                    for (purchase in it) {
                        mBillingCallback.onUnconsumedPurchasesUpdated(makeBillingPayload(purchase))
                    }
                }
            }
        }
    }
}
