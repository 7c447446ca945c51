/*
 * Defines the platform's billing result codes, each holding a code equal to its ordinal, and maps
 * Play Billing response codes onto them.
 */
package com.garbelor.gameplatform.billing

enum class BillingErrorCode (var code:Int){
    OK(0),                     //成功
    ERROR(1),                  //未分類的錯誤處理代碼
    USER_CANCELED(2),          //Response代碼表示用戶取消了購買流程。
    ITEM_UNAVAILABLE(3),       //代碼表示用戶想要購買的商品不再可供購買。
    BILLING_UNAVAILABLE(4),    //表示無法使用付款功能。
    FEATURE_NOT_SUPPORTED(5),  //Response代碼表示目前的設定或裝置無法支援要求的功能。
    SERVICE_UNAVAILABLE(6),    //表示無法連接到支付服務。
    NETWORK_ERROR(7),          //網路錯誤
    INVALID_PRICE(8),          //價格無效
    ;

    companion object{
        /**
         * google play billing response
         */
        fun FromBillingError(errorCode : Int):BillingErrorCode{
            // For example, -1 and 2 both become SERVICE_UNAVAILABLE, while unlisted codes such as
            // 0 or 7 fall through to ERROR.
            return when(errorCode){
                -1, 2->SERVICE_UNAVAILABLE
                -2->FEATURE_NOT_SUPPORTED
                3->BILLING_UNAVAILABLE
                4->ITEM_UNAVAILABLE
                12->NETWORK_ERROR
                else->ERROR
            }
        }
    }

}
