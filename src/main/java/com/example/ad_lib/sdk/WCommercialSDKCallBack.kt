/*
 * Declares the host app's single callback interface, with ad, Facebook login, share, review,
 * Adjust, FCM token and billing events each on their own method; ad events come in show, fail and
 * close groups.
 */
package com.example.ad_lib.sdk

import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

/**
 * The host app's callback, handed in through AdContext.start: every event the SDK reports.
 * adType is the placement code of AdTypeCodes.codeOf.
 */
interface WCommercialSDKCallBack {

    fun onAdjustCallBack(success: Boolean)

    fun onFCMTokenCallBack(success: Boolean, token: String?, errorMessage: String?)

    fun onInterstitialShow(adType: Int)

    /**
     * Fail callbacks default adType to 0 so a caller may omit it; an implementation cannot change
     * this default, since Kotlin overrides may not declare default values.
     */
    fun onInterstitialShowFail(message: String?, adType: Int = 0)

    fun onInterstitialClose(adType: Int)

    fun onRewardVideoShow(adType: Int)

    fun onRewardVideoShowFail(message: String?, adType: Int = 0)

    fun onRewardVideoFinish(adType: Int)

    fun onRewardVideoClose(adType: Int)

    fun onBannerShow()

    fun onBannerShowFail(message: String?)

    fun onBannerRemoved()

    fun onCardAdShow()

    fun onCardAdShowFail(message: String)

    fun onCardAdRemoved()

    fun onFbSuccess(info: FaceBookInfo)

    fun onFbCancel()

    fun onFbError(message: String)

    fun onShareCallBack(success: Boolean, message: String?)

    fun onReviewTriggerFail(message: String)

    /**
     * Gets product details as one list, with no product type attached.
     */
    fun onProductsFetched(productInfos: List<ProductInfo>)

    fun onPurchasedProductsFetched(productType: ProductType, purchases: List<PurchaseInfo>)

    fun onPurchaseSuccess(purchaseInfo: PurchaseInfo)

    /**
     * Unlike the billing listener, the error type arrives here as a String, not the ErrorType
     * enum.
     */
    fun onPurchaseFail(productId: String, code: Int, errorType: String, message: String)
}
