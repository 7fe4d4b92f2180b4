/*
 * Declares the callbacks BillingClient makes once a listener is set through setListener; every
 * call comes from a Play Billing callback or from the client's own checks.
 */
package app.billing

import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

/**
 * What BillingClient reports back.
 */
interface PurchaseListener {

    // Product details of one Play product type ("inapp" or "subs").
    fun onProductDetailsFetched(productTypeStr: String, productInfos: List<ProductInfo>)

    // A verified purchase that came back from the purchase flow.
    fun onPurchaseSuccess(purchaseInfo: PurchaseInfo)

    // The verified purchases a query found owned.
    fun onPurchasedProductsFetched(productType: ProductType, purchasedProducts: List<PurchaseInfo>)

    // Every owned purchase found again by refresh().
    fun onPurchasesRestored(purchases: List<PurchaseInfo>)

    // An owned purchase that a query found not yet acknowledged; it is being settled now.
    fun onPurchaseUpdated(purchaseInfo: PurchaseInfo)

    /**
     * Gets the failing client plus the SDK error type, the Play response code and its debug
     * message; errors the client raises itself carry an empty message.
     */
    fun onBillingError(purchase: BillingClient, errorInfo: BillingResponse)
}
