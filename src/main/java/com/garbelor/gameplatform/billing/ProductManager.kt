package com.garbelor.gameplatform.billing

import com.android.billingclient.api.ProductDetails
import com.google.gson.Gson

/**
 * Cache of the store's ProductDetails by product id, filled by BillingManager's product queries.
 */
class ProductManager {
    private val mProductDetails = LinkedHashMap<String, ProductDetails>()

    fun addProductDetails(productDetailsList: List<ProductDetails>) {
        for (productDetails in productDetailsList) {
            mProductDetails[productDetails.productId] = productDetails
        }
    }

    fun getProductDetails(productId: String) : ProductDetails? {
        return mProductDetails[productId]
    }

    /**
     * The cached product as the game sees it; a price field stays null when the product has no
     * one-time offer.
     */
    fun getPlatformProductDetails(productId: String) : PlatformProductDetail? {
        val productDetails = mProductDetails[productId] ?: return null
        val offer = productDetails.oneTimePurchaseOfferDetails
        return PlatformProductDetail(
                productDetails.productId,
                productDetails.productType,
                productDetails.name,
                productDetails.description,
                offer?.priceAmountMicros,
                offer?.priceCurrencyCode,
                offer?.formattedPrice,
                null)
    }

    fun queryPlatformProductDetailsToJson() : String {
        return Gson().toJson(mProductDetails.keys.map { getPlatformProductDetails(it) })
    }
}
