/*
 * Wraps the Play Billing client for the SDK: the fluent setters record product ids, build creates
 * the Play client, and startConnection connects it. Calls that need a connection go through
 * whenReady, which runs them at once or queues them in pending until setup succeeds. Fetched
 * product details are cached in productInfos, which launch needs to find a product, so
 * fetchProducts must have succeeded before a purchase can start. All results and errors go to
 * purchaseListener; with no listener set they are dropped. build must run before any method that
 * touches client, since client is lateinit.
 */
package app.billing

import android.app.Activity
import android.app.Application
import app.analytics.AppRuntime

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient as PlayBillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

/**
 * The SDK's purchases on Google Play Billing. It is the PurchasesUpdatedListener of the Play client it builds:
 * every purchase the purchase flow delivers arrives in onPurchasesUpdated, is checked against the licence key,
 * reported, and then acknowledged or consumed.
 */
class BillingClient(private val application: Application, private val licenseKey: String?) : PurchasesUpdatedListener {

    /**
     * These lists drive skuTypeOf: an id in consumableIds is consumable, one in subscribeIds is a
     * subscription, and every other id is non-consumable, so nonConsumableIds only decides what
     * fetchProducts asks Play for.
     */
    private var consumableIds: List<String> = emptyList()
    private var nonConsumableIds: List<String> = emptyList()
    private var subscribeIds: List<String> = emptyList()
    /**
     * Assigned only by build; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var client: PlayBillingClient
    /**
     * Actions deferred by whenReady, run in insertion order and cleared only when a setup reports
     * OK; after a failed setup they stay queued.
     */
    private val pending = ArrayList<() -> Unit>()
    /**
     * Grows with every successful fetch and is never cleared, so a repeated fetch adds duplicates;
     * lookups take the first match.
     */
    private val productInfos = ArrayList<ProductInfo>()
    var purchaseListener: PurchaseListener? = null
        private set

    /**
     * toList copies the ids, so later changes to the caller's list have no effect here.
     */
    fun setConsumableIds(ids: List<String>): BillingClient = apply { consumableIds = ids.toList() }

    fun setNonConsumableIds(ids: List<String>): BillingClient = apply { nonConsumableIds = ids.toList() }

    fun setSubscribeIds(ids: List<String>): BillingClient = apply { subscribeIds = ids.toList() }

    fun setListener(listener: PurchaseListener) {
        purchaseListener = listener
    }

    /**
     * Passing this as listener routes purchase-flow results to onPurchasesUpdated; with pending
     * one-time purchases enabled, such purchases arrive in PENDING state, which onPurchasesUpdated
     * skips.
     */
    fun build(): BillingClient = apply {
        client = PlayBillingClient.newBuilder(application)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    // Connects on the main looper's next turn, so that the caller's setListener comes before any result
    fun startConnection(): BillingClient = apply {
        AppRuntime.post {
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingResponseCode.OK) {
                        // Runs every queued action in the order it was queued, then empties the
                        // queue so no action runs twice.
                        pending.forEach { it() }
                        pending.clear()
                    } else {
                        // The queued actions are kept, not dropped, so they run if a later setup
                        // succeeds.
                        report(ErrorType.BILLING_ERROR, result.responseCode, result.debugMessage)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    report(ErrorType.CLIENT_DISCONNECTED, BillingResponseCode.SERVICE_DISCONNECTED, "")
                }
            })
        }
    }

    /**
     * Both queries get no-op continuations; their results reach the listener through
     * onPurchasedProductsFetched, and any unacknowledged purchase is settled.
     */
    fun queryPurchases(): BillingClient = apply {
        whenReady {
            queryOwned(PlayBillingClient.ProductType.INAPP) {}
            queryOwned(PlayBillingClient.ProductType.SUBS) {}
        }
    }

    fun fetchProducts(): BillingClient = apply {
        whenReady {
            // Consumables and non-consumables share one INAPP query; for example consumableIds [a]
            // and nonConsumableIds [b] give one query for [a, b], and skuTypeOf later marks a as
            // consumable and b as non-consumable.
            fetch(PlayBillingClient.ProductType.INAPP, consumableIds + nonConsumableIds)
            fetch(PlayBillingClient.ProductType.SUBS, subscribeIds)
        }
    }

    /**
     * The SUBS query starts only after the INAPP one succeeds, so onPurchasesRestored fires once
     * with both lists joined; if either query fails it is reported and onPurchasesRestored never
     * fires.
     */
    fun refresh() {
        whenReady {
            queryOwned(PlayBillingClient.ProductType.INAPP) { inApp ->
                queryOwned(PlayBillingClient.ProductType.SUBS) { subs ->
                    purchaseListener?.onPurchasesRestored(inApp + subs)
                }
            }
        }
    }

    fun purchaseInApp(activity: Activity, productId: String) {
        launch(activity, productId, false)
    }

    fun purchaseSubscription(activity: Activity, productId: String) {
        launch(activity, productId, true)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancelled flow lands here too and is reported as USER_CANCELED through errorTypeOf.
        if (result.responseCode != BillingResponseCode.OK || purchases == null) {
            report(errorTypeOf(result.responseCode), result.responseCode, result.debugMessage)
            return
        }
        // Purchases still PENDING are skipped without any report.
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
            if (isSigned(purchase)) {
                settle(purchase) { purchaseListener?.onPurchaseSuccess(it) }
            } else {
                // An unsigned purchase is reported as a generic error and is neither acknowledged
                // nor consumed.
                report(ErrorType.ERROR, BillingResponseCode.ERROR, "")
            }
        }
    }

    private fun whenReady(action: () -> Unit) {
        if (client.isReady) action() else pending.add(action)
    }

    private fun fetch(type: String, ids: List<String>) {
        // An empty id list still answers the listener, with an empty list and no Play call, so
        // each type always gets a reply.
        if (ids.isEmpty()) {
            purchaseListener?.onProductDetailsFetched(type, emptyList())
            return
        }
        val products = ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build()
        ) { result, details ->
            if (result.responseCode != BillingResponseCode.OK) {
                report(ErrorType.BILLING_ERROR, result.responseCode, result.debugMessage)
                return@queryProductDetailsAsync
            }
            // Only products Play returned appear here; unknown ids are absent rather than
            // reported.
            val infos = details.map { ProductInfo(skuTypeOf(it.productId), it) }
            productInfos.addAll(infos)
            purchaseListener?.onProductDetailsFetched(type, infos)
        }
    }

    private fun queryOwned(type: String, then: (List<PurchaseInfo>) -> Unit) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, purchases ->
            if (result.responseCode != BillingResponseCode.OK) {
                report(ErrorType.FETCH_PURCHASED_PRODUCTS_ERROR, result.responseCode, result.debugMessage)
                return@queryPurchasesAsync
            }
            // Purchases that are not PURCHASED or fail the signature check are left out without a
            // report.
            val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && isSigned(it) }
            val infos = owned.flatMap { infosOf(it) }
            // Any type other than SUBS counts as INAPP.
            val productType = if (type == PlayBillingClient.ProductType.SUBS) ProductType.SUBS else ProductType.INAPP
            purchaseListener?.onPurchasedProductsFetched(productType, infos)
            // Only purchases not yet acknowledged are settled here; each of their products is
            // reported through onPurchaseUpdated.
            owned.filter { !it.isAcknowledged }.forEach { purchase ->
                settle(purchase) { purchaseListener?.onPurchaseUpdated(it) }
            }
            // Runs only after a successful query, which is what lets refresh chain its two
            // queries.
            then(infos)
        }
    }

    private fun launch(activity: Activity, productId: String, subscription: Boolean) {
        // Unlike the query methods, a purchase is not queued through whenReady: it fails at once
        // when the client is not ready.
        if (!client.isReady) {
            report(ErrorType.CLIENT_NOT_READY, BillingResponseCode.SERVICE_DISCONNECTED, "")
            return
        }
        // The match needs both the id and the kind; purchaseInApp("x") finds nothing when x was
        // fetched as a subscription, and the error is PRODUCT_NOT_EXIST.
        val info = productInfos.firstOrNull {
            it.product == productId && (it.skuProductType == SkuProductType.SUBSCRIPTION) == subscription
        }
        if (info == null) {
            report(ErrorType.PRODUCT_NOT_EXIST, BillingResponseCode.ITEM_UNAVAILABLE, "")
            return
        }
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(info.productDetails)
        // Takes the first subscription offer's token; when info has no offers, no token is set.
        info.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        val result = client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        )
        // This result covers only starting the flow; the purchase outcome arrives later in
        // onPurchasesUpdated.
        if (result.responseCode != BillingResponseCode.OK) {
            report(errorTypeOf(result.responseCode), result.responseCode, result.debugMessage)
        }
    }

    // Reports each product of the purchase, then consumes it (consumables) or acknowledges it.
    private fun settle(purchase: Purchase, notify: (PurchaseInfo) -> Unit) {
        val infos = infosOf(purchase)
        // The listener is told before the consume or acknowledge call completes, so a later
        // CONSUME_ERROR or ACKNOWLEDGE_ERROR can follow a success report.
        infos.forEach(notify)
        // One consumable product makes the whole purchase token consumed, and Play treats a
        // consumed purchase as acknowledged, so no separate acknowledge is sent.
        if (infos.any { it.skuProductType == SkuProductType.CONSUMABLE }) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
                if (result.responseCode != BillingResponseCode.OK) {
                    report(ErrorType.CONSUME_ERROR, result.responseCode, result.debugMessage)
                }
            }
        } else if (!purchase.isAcknowledged) {
            client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { result ->
                if (result.responseCode != BillingResponseCode.OK) {
                    report(ErrorType.ACKNOWLEDGE_ERROR, result.responseCode, result.debugMessage)
                }
            }
        }
    }

    /**
     * Every purchase passes this check before it is reported or settled.
     */
    private fun isSigned(purchase: Purchase): Boolean =
        SignatureVerifier.verify(licenseKey, purchase.originalJson, purchase.signature)

    /**
     * Gives one PurchaseInfo per product id of the purchase; the details are null when that
     * product has not been fetched.
     */
    private fun infosOf(purchase: Purchase): List<PurchaseInfo> = purchase.products.map { id ->
        PurchaseInfo(skuTypeOf(id), id, purchase, productInfos.firstOrNull { it.product == id })
    }

    /**
     * Branch order decides overlaps: an id in both consumableIds and subscribeIds counts as
     * consumable.
     */
    private fun skuTypeOf(productId: String): SkuProductType = when (productId) {
        in consumableIds -> SkuProductType.CONSUMABLE
        in subscribeIds -> SkuProductType.SUBSCRIPTION
        else -> SkuProductType.NON_CONSUMABLE
    }

    /**
     * Turns a Play response code into the SDK's ErrorType; timeouts and network errors collapse
     * into SERVICE_UNAVAILABLE, and any unlisted code becomes ERROR.
     */
    private fun errorTypeOf(code: Int): ErrorType = when (code) {
        BillingResponseCode.SERVICE_DISCONNECTED -> ErrorType.CLIENT_DISCONNECTED
        BillingResponseCode.USER_CANCELED -> ErrorType.USER_CANCELED
        BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.SERVICE_TIMEOUT,
        BillingResponseCode.NETWORK_ERROR -> ErrorType.SERVICE_UNAVAILABLE
        BillingResponseCode.BILLING_UNAVAILABLE -> ErrorType.BILLING_UNAVAILABLE
        BillingResponseCode.ITEM_UNAVAILABLE -> ErrorType.ITEM_UNAVAILABLE
        BillingResponseCode.DEVELOPER_ERROR -> ErrorType.DEVELOPER_ERROR
        BillingResponseCode.ITEM_ALREADY_OWNED -> ErrorType.ITEM_ALREADY_OWNED
        BillingResponseCode.ITEM_NOT_OWNED -> ErrorType.ITEM_NOT_OWNED
        else -> ErrorType.ERROR
    }

    /**
     * Passes this client along, so the listener knows which client failed.
     */
    private fun report(errorType: ErrorType, responseCode: Int, debugMessage: String) {
        purchaseListener?.onBillingError(this, BillingResponse(errorType, responseCode, debugMessage))
    }
}
