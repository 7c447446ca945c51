/*
 * Declares the events BillingManager reports to the game: the setup code, product details JSON,
 * purchase payloads, cancellation, and errors with a code and message.
 */
package com.garbelor.gameplatform.billing

interface BillingPlatformCallback{
    fun onBillingSetupFinished(billingResultCode: Int)
    fun onQueryProductDetails(resultJson: String)
    fun onPurchasesUpdated(payloadJson: String)
    fun onUnconsumedPurchasesUpdated(payloadJson: String)
    fun onPurchasesCanceled()
    fun onPurchasesError(code: Int, message: String)
}
