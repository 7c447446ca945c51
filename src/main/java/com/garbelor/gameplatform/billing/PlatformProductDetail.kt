/*
 * Holds one product's cached details, which Gson serialises into the productDetails array of each
 * purchase payload.
 */
package com.garbelor.gameplatform.billing

data class PlatformProductDetail(
        var productId: String,
        var inappType: String,

        var name: String,
        var description: String,

        var priceAmountMicros: Long?,
        var priceCurrencyCode: String?,
        var formattedPrice: String?,
        var skuDetailsToken: String?

)
