package app.billing

import ads.AdContext
import app.analytics.AdPrefs
import app.analytics.Logger
import app.analytics.ThinkingTracker
import app.analytics.CustomToast
import StringLookup.StringDecryptor as StringCipher

import android.app.Activity
import android.app.Application
import android.text.TextUtils

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.bean.GpConfig
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

/**
 * Holds the billing state shared by the whole app, and init must run first; the listener callbacks
 * fill the purchase lists, and the purchase methods report through AdContext.callback.
 */
object BillingManager {
    /**
     * Set to true only as the last step of init, so refresh and the purchase methods fall back to
     * their not-ready paths until init has fully finished.
     */
    @JvmField
    var initialized = false
    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException, which
     * is why every use is guarded by initialized.
     */
    lateinit var client: BillingClient
    /**
     * Set by purchaseInApp and purchaseSubscription before the flow starts; onBillingError reads
     * it for tracking and for the fail callback.
     */
    @JvmField
    var currentProductId: String?=null
    /**
     * Filled by onPurchaseSuccess for NON_CONSUMABLE items, skipping product ids already present,
     * and by the INAPP branch of onPurchasedProductsFetched with acknowledged purchases.
     */
    @JvmField
    val inAppPurchases = ArrayList<PurchaseInfo>()
    /**
     * Cleared and refilled on every SUBS fetch and appended to on a new subscription purchase;
     * hasPurchase reads only this list.
     */
    @JvmField
    val subscriptionPurchases = ArrayList<PurchaseInfo>()

    /**
     * Appended to on every product details fetch and never cleared, so it builds up across
     * fetches.
     */
    @JvmField
    val productInfos = ArrayList<ProductInfo>()
    /**
     * Keyed by each config bean's productId, with the trimmed dollar_price as the value; a later
     * bean with the same id overwrites the earlier one.
     */
    @JvmField
    val prices=HashMap<String,String>()

    fun getCurrentProductId(): String? = currentProductId
    fun getProductInfos(): ArrayList<ProductInfo> = productInfos
    
    /**
     * Holds one flag per product type string; onProductsFetched fires only once both checked flags
     * are true.
     */
    @JvmField
    val fetchStatus=HashMap<String,Boolean>()

    /**
     * This getter and the ones below return the live collections themselves, so callers that
     * change them change the manager's state.
     */
    fun getFetchStatus(): HashMap<String, Boolean> {
        return fetchStatus
    }

    fun getInAppPurchases(): ArrayList<PurchaseInfo> {
        return inAppPurchases
    }

    fun getSubscriptionPurchases(): ArrayList<PurchaseInfo> {
        return subscriptionPurchases
    }

    fun getPrices(): HashMap<String, String> {
        return prices
    }


    /**
     * Does nothing before init, since client is not yet assigned.
     */
    fun refresh() {
        if (initialized) {
            client.refresh()
        }
    }

    /**
     * Returns quietly when foolList is null, but an empty list makes any() false, so require
     * throws IllegalArgumentException.
     */
    fun checkProductsAvailable() {
        val packageList=AdContext.foolList
        if (packageList == null) return
        // At least one configured package must be accepted by FoolTools
        val isYou=packageList.any{ ert->
            FoolTools.isYou(AdContext.application,ert.trim())
        }
        // Runs after the client call in both purchase methods, so the purchase flow has already
        // been launched when this throws.
        require(isYou){
           StringCipher.decode("", "")
        }
        Logger.log(StringCipher.decode("", ""))
    }

    /**
     * A null config, an earlier successful init, or isNeedPurchase being false all return early;
     * in the last case initialized stays false, so later purchases fail through the callback.
     */
    fun init(application: Application, gpConfig: GpConfig?) {

        if (gpConfig == null) {
            Logger.log(StringCipher.decode("", ""),StringCipher.decode("", ""))
            return
        }
        if (initialized) return
        val isNeedPurchase = gpConfig.isNeedPurchase
        if (!isNeedPurchase) {
            Logger.log(StringCipher.decode("", ""),StringCipher.decode("", ""))
            return
        }

        // Ids are trimmed before being passed to the client, so stray whitespace in the config
        // does not reach the billing queries.
        val consumableIds=ArrayList<String>()
        gpConfig.consumableIds?.forEach { bean->
            prices[bean.productId]=bean.dollar_price.trim()
            consumableIds.add(bean.productId.trim())
        }

        val nonConsumableIds=ArrayList<String>()
        gpConfig.nonConsumableIds?.forEach { bean->
            prices[bean.productId]=bean.dollar_price.trim()
            nonConsumableIds.add(bean.productId.trim())
        }


        val subscribeIds=ArrayList<String>()
        gpConfig.subscribeIds?.forEach { bean->
            prices[bean.productId]=bean.dollar_price.trim()
            subscribeIds.add(bean.productId.trim())
        }

        // The builder chain builds, connects, queries owned purchases and fetches product details
        // in that order; the listener is attached after the chain returns.
        client = BillingClient(
            application, gpConfig.license_key?.trim()
        ).setConsumableIds(consumableIds)
            .setNonConsumableIds(nonConsumableIds)
            .setSubscribeIds(subscribeIds)
            .build().startConnection()
            .queryPurchases()
            .fetchProducts()

        client.setListener(object : PurchaseListener {
            override fun onProductDetailsFetched(
                productTypeStr: String,
                productInfos: List<ProductInfo>
            ) {
                // Any product type string other than the two checked values throws
                // IllegalStateException before the products are appended.
                when(productTypeStr){
                    StringCipher.decode("", "") -> {
                        getFetchStatus()[StringCipher.decode("", "")]=true
                    }

                    StringCipher.decode("", "") -> {
                        getFetchStatus()[StringCipher.decode("", "")]=true
                    }
                    else -> {
                        throw IllegalStateException(StringCipher.decode("", ""))
                    }
                }


                productInfos.forEach { item->
                    this@BillingManager.getProductInfos().add(item)
                }
                // Once both flags are true, every later fetch fires the callback again with the
                // whole accumulated list.
                if (getFetchStatus()[StringCipher.decode("", "")]==true &&
                    getFetchStatus()[StringCipher.decode("", "")]==true){
                    getProductInfos().forEach { productInfo->
                        Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") +productInfo.product+ StringCipher.decode("", "")+productInfo.skuProductType)
                    }
                    AdContext.callback?.onProductsFetched(getProductInfos())
                }
            }

            override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) {
                Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + purchaseInfo.product)
                // Only non-consumables are stored and flagged here, and subscriptions are stored
                // but not flagged; consumables are neither, but all three types still reach the
                // callback and revenue tracking below.
                if (purchaseInfo.skuProductType==SkuProductType.NON_CONSUMABLE){

                    var isExist=false

                    // return@forEach only ends the current lambda call, so the scan goes on, but
                    // isExist stays true once any product id matches.
                    getInAppPurchases().forEach {

                        if (it.product==purchaseInfo.product){
                            isExist=true
                            return@forEach
                        }
                    }
                    if (!isExist){
                        getInAppPurchases().add(purchaseInfo)
                    }

                    trackProduct(purchaseInfo.product)

                }else if (purchaseInfo.skuProductType==SkuProductType.SUBSCRIPTION){

                    var isExist=false

                    getSubscriptionPurchases().forEach {

                        if (it.product==purchaseInfo.product){
                            isExist=true
                            return@forEach
                        }
                    }
                    if (!isExist){
                        getSubscriptionPurchases().add(purchaseInfo)
                    }

                }
                AdContext.callback?.onPurchaseSuccess(purchaseInfo)
                ThinkingTracker.trackStringProperty(purchaseInfo.product)
                trackRevenue(purchaseInfo)
            }

            override fun onPurchasedProductsFetched(
                productType: ProductType,
                purchasedProducts: List<PurchaseInfo>
            ) {

                // Only acknowledged purchases are flagged and stored; the callback below still
                // receives the full, unfiltered list.
                when (productType) {
                    ProductType.INAPP -> {
                        nonConsumableIds.clear()
                        Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + purchasedProducts.size)
                        purchasedProducts.forEach { product: PurchaseInfo ->
                            Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + product.originalJson)
                            if (product.isAcknowledged) {
                                trackProduct(product.product)
                                getInAppPurchases().add(product)
                            }
                        }
                    }

                    // Clearing first makes the subscription list match exactly the acknowledged
                    // purchases in this result.
                    ProductType.SUBS -> {
                        this@BillingManager.getSubscriptionPurchases().clear()
                        Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + purchasedProducts.size)
                        purchasedProducts.forEach { product: PurchaseInfo ->
                            Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + product.originalJson)
                            if (product.isAcknowledged) {
                                getSubscriptionPurchases().add(product)
                            }
                        }
                    }

                    // COMBINED results are only logged and change no state.
                    ProductType.COMBINED -> {
                        Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + purchasedProducts.size)
                    }

                    else -> {
                    }

                }

                AdContext.callback?.onPurchasedProductsFetched(productType,purchasedProducts)
            }

            // Restored purchases are logged only; none are stored or flagged before the loading
            // dialog is shown.
            override fun onPurchasesRestored(purchases: List<PurchaseInfo>) {
                Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + purchases.size)
                purchases.forEach { product: PurchaseInfo ->
                    Logger.log(
                        StringCipher.decode("", ""),
                        StringCipher.decode("", "") + product.product + StringCipher.decode("", "") + product.quantity
                    )
                }
                AdContext.showLoadingDialog()
            }

            // Flags the product whatever its type, but unlike onPurchaseSuccess it leaves both
            // purchase lists unchanged.
            override fun onPurchaseUpdated(purchaseInfo: PurchaseInfo) {
                Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + purchaseInfo.product)
                trackProduct(purchaseInfo.product)
                AdContext.callback?.onPurchaseSuccess(purchaseInfo)
                ThinkingTracker.trackStringProperty(purchaseInfo.product)
                trackRevenue(purchaseInfo)
            }

            override fun onBillingError(purchase: BillingClient, errorInfo: BillingResponse) {
                // Known error types are not logged here; only unknown or missing ones are
                when (errorInfo.errorType) {
                    ErrorType.PRODUCT_NOT_EXIST -> {

                    }

                    ErrorType.ITEM_ALREADY_OWNED->{

                    }

                    ErrorType.CLIENT_NOT_READY -> {

                    }

                    ErrorType.CONSUME_ERROR ->{

                    }
                    ErrorType.SERVICE_UNAVAILABLE->{

                    }

                    ErrorType.CLIENT_DISCONNECTED,
                    ErrorType.CONSUME_WARNING,
                    ErrorType.ACKNOWLEDGE_ERROR,
                    ErrorType.ACKNOWLEDGE_WARNING,
                    ErrorType.FETCH_PURCHASED_PRODUCTS_ERROR,
                    ErrorType.BILLING_ERROR,
                    ErrorType.USER_CANCELED,
                    ErrorType.BILLING_UNAVAILABLE,
                    ErrorType.ITEM_UNAVAILABLE,
                    ErrorType.DEVELOPER_ERROR,
                    ErrorType.ERROR,
                    ErrorType.ITEM_NOT_OWNED -> {

                    }

                    else -> {
                        Logger.log(StringCipher.decode("", ""), StringCipher.decode("", ""))
                    }
                }
                Logger.log(StringCipher.decode("", ""), StringCipher.decode("", "") + errorInfo.errorType + StringCipher.decode("", "") + errorInfo.responseCode + StringCipher.decode("", "") + errorInfo.debugMessage)
                // BILLING_ERROR is logged but skips the tracking, toast, fail callback and dialog
                // below.
                if (errorInfo.errorType!=ErrorType.BILLING_ERROR) {
                    // Tracking is skipped when no purchase has been started, because
                    // currentProductId is still null.
                    getCurrentProductId()?.apply {
                        ThinkingTracker.trackThreeStringEvent(
                            this,
                            errorInfo.errorType.toString(),
                            errorInfo.debugMessage
                        )
                    }
                    // TextUtils.isEmpty is true for both null and "", so the toast then shows the
                    // error type name instead.
                    if (TextUtils.isEmpty(errorInfo.debugMessage)){
                        CustomToast.show(errorInfo.errorType.toString())
                    }else{
                        CustomToast.show(errorInfo.debugMessage)
                    }

                    AdContext.callback?.onPurchaseFail(
                        getCurrentProductId().orEmpty(),
                        errorInfo.responseCode,
                        errorInfo.errorType.toString(),
                        errorInfo.debugMessage
                    )
                    AdContext.showLoadingDialog()
                }
            }
        })
        this@BillingManager.initialized = true
    }

    fun purchaseInApp(activity: Activity, productId: String) {
        if (initialized) {
            currentProductId = productId
            client.purchaseInApp(activity, productId)
            checkProductsAvailable()
        } else {
            // Before init the failure is reported at once with code 999999 and PRODUCT_NOT_EXIST,
            // and no client call is made.
            AdContext.showLoadingDialog()
            AdContext.callback?.onPurchaseFail(
                productId,
                999999,
                ErrorType.PRODUCT_NOT_EXIST.toString(),
                StringCipher.decode("", "")
            )
        }
    }


    /**
     * Reads the flag from AdPrefs under a key made by prefixing the product id, not from the
     * in-memory purchase lists.
     */
    fun isEntitled(product: String): Boolean {
        val productType = StringCipher.decode("", "") + product
        return AdPrefs.getInstance().isPurchased(productType)
    }

    /**
     * Checks only subscriptionPurchases, so a non-consumable held in inAppPurchases gives false.
     */
    fun hasPurchase(product: String): Boolean {
        if (subscriptionPurchases.isEmpty()) {
            return false
        }
        return subscriptionPurchases.any { purchaseInfo ->
             product==purchaseInfo.product
        }
    }

    /**
     * Same flow as purchaseInApp, but it launches the subscription purchase on the client.
     */
    fun purchaseSubscription(activity: Activity, productId: String) {
        if (initialized) {
            currentProductId= productId
            client.purchaseSubscription(activity, productId)
            checkProductsAvailable()
        } else {
            AdContext.showLoadingDialog()
            AdContext.callback?.onPurchaseFail(
                productId,
                999999,
                ErrorType.PRODUCT_NOT_EXIST.toString(),
                StringCipher.decode("", "")
            )
        }
    }

    /**
     * Sets the AdPrefs flag for the product under the prefixed key; the flag is only ever set to
     * true here.
     */
    fun trackProduct(productType: String) {
        val productTypeStr = StringCipher.decode("", "") +productType
        AdPrefs.getInstance().setProductFlag(true, productTypeStr)
    }

    fun trackRevenue(info:PurchaseInfo){
        if (info.skuProductType==SkuProductType.SUBSCRIPTION){

            // Uses the first offer's first pricing phase; any null along the chain gives null, and
            // the amount then falls back to 0.0.
            val micros=info.productInfo
                ?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceAmountMicros

            val priceCurrencyCode=info.productInfo
                ?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceCurrencyCode

            // Micros are turned into whole units and then scaled by 1000: 4_990_000 micros gives
            // 4.99, then 4990.0.
            val amount=((micros?.toDouble()?.div(1_000_000.0))?:0.0)*1000

            // The type code is 3 for subscriptions, 1 for consumables and 2 for any other one-time
            // product, as set below.
            ThinkingTracker.trackMappedEvent(amount,3,info.product,priceCurrencyCode?:StringCipher.decode("", ""))

            // The Adjust event is sent only when adjust_event_key is non-empty after trimming; its
            // revenue is in whole units, 4.99 in the example above, not the value scaled by 1000.
            val appToken=AdContext.loadConfig()?.gpConfig?.adjust_event_key?.trim()
            if (!TextUtils.isEmpty(appToken)){
                val revenueEvent=AdjustEvent(appToken)
                revenueEvent.setRevenue(micros?.toDouble()?.div(1_000_000.0)?:0.0,priceCurrencyCode?:StringCipher.decode("", ""))
                Adjust.trackEvent(revenueEvent)
            }



        }else{
            // One-time products take their price from oneTimePurchaseOfferDetails, with the same
            // null fallbacks as the subscription branch.
            val micros=info.productInfo
                ?.oneTimePurchaseOfferDetails?.priceAmountMicros

            val priceCurrencyCode=info.productInfo
                ?.oneTimePurchaseOfferDetails?.priceCurrencyCode

            val type=if (info.skuProductType==SkuProductType.CONSUMABLE){
                1
            }else{
                2
            }

            val amount=((micros?.toDouble()?.div(1_000_000.0))?:0.0)*1000


            ThinkingTracker.trackMappedEvent(amount,type,info.product,priceCurrencyCode?:StringCipher.decode("", ""))

            val appToken=AdContext.loadConfig()?.gpConfig?.adjust_event_key?.trim()
            if (!TextUtils.isEmpty(appToken)){
                val revenueEvent=AdjustEvent(appToken)
                revenueEvent.setRevenue(micros?.toDouble()?.div(1_000_000.0)?:0.0,priceCurrencyCode?:StringCipher.decode("", ""))
                Adjust.trackEvent(revenueEvent)
            }
        }
    }
}
