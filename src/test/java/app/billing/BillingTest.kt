/*
 * Drives BillingManager and AdContext's purchase paths without a Play Store, checking what reaches
 * the host's onPurchaseFail, the toast and the loading dialog. reset clears every static list and
 * flag the manager keeps, along with prefs, AdContext's allow list and its loading dialog, and
 * gives AdContext the recording host and a fresh activity. start passes a config with three
 * product lists to BillingManager.init and runs the looper so the connection attempt settles.
 * Purchases are built from JSON with a chosen state and signature and fed straight to the client's
 * onPurchasesUpdated.
 */
package app.billing

import ads.AdContext
import android.app.Activity
import android.os.Looper
import android.util.Base64
import app.analytics.AdPrefs
import app.loading.LoadingDialog
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType as PlayType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.example.ad_lib.sdk.bean.GpConfig
import com.example.ad_lib.sdk.bean.ProduceBean
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.models.BillingResponse
import java.lang.ref.SoftReference
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class BillingTest {

    private val host = Sdk.Host()
    private lateinit var activity: Activity

    /**
     * Builds a config with the given flag and key and one product in each of its three lists. The
     * last argument is left null.
     */
    private fun gp(key: String?, need: Boolean = true) = GpConfig(
        need, key, mutableListOf(ProduceBean(" coins ", "0.99")), mutableListOf(ProduceBean("no_ads", "2.99")),
        mutableListOf(ProduceBean("vip_month", "4.99")), null
    )

    /**
     * With no key passed, the config carries a null licence key.
     */
    private fun start(key: String? = null) {
        Sdk.pastLicenceCheck(Sdk.config(gpConfig = gp(key)))
        BillingManager.init(AdContext.application, AdContext.loadConfig()?.gpConfig)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * State defaults to 0 and the signature to empty. The token is derived from the id, so each
     * product's purchase has its own token.
     */
    private fun purchase(id: String, state: Int = 0, signature: String = "") = Purchase(
        """{"orderId":"GPA.1","packageName":"com.example.ad_lib","productId":"$id","purchaseTime":1,""" +
            """"purchaseState":$state,"purchaseToken":"token-$id","acknowledged":false}""", signature
    )

    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    @Before
    fun reset() {
        // The manager's state is static and survives between tests, so initialised flag, current
        // product and every cache are emptied first.
        BillingManager.initialized = false
        BillingManager.currentProductId = null
        BillingManager.inAppPurchases.clear()
        BillingManager.subscriptionPurchases.clear()
        BillingManager.productInfos.clear()
        BillingManager.fetchStatus.clear()
        Sdk.pastLicenceCheck()
        AdPrefs.prefs.edit().clear().commit()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Sdk.set(AdContext, "callback", host.callback)
        Sdk.set(AdContext, "currentActivity", SoftReference(activity))
        Sdk.set(AdContext, "foolList", null)
        Sdk.set(AdContext, "loadingDialog", null)
    }

    @Test
    fun showMediaBannerBuysInAppButPlayIsNotReady() {
        start()
        assertEquals(emptyList<String>(), host.calls)

        AdContext.showMediaBanner(activity, "no_ads")
        idle()

        // The unready client fails the purchase with code -1. With an empty debug message, the
        // toast shows the code's name.
        assertEquals(listOf("onPurchaseFail(no_ads, -1, CLIENT_NOT_READY, )"), host.calls)
        assertEquals("CLIENT_NOT_READY", ShadowToast.getTextOfLatestToast())
        assertFalse(AdContext.isMediaReady("no_ads"))
    }

    @Test
    fun showMediaAdShowsTheLoadingDialogAndDismissesItOnFailure() {
        start()

        AdContext.showMediaAd(activity, "vip_month")
        idle()

        // The loading dialog was created for the purchase and is already dismissed once the
        // failure is reported.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LoadingDialog)
        assertFalse(dialog.isShowing)
        assertEquals(listOf("onPurchaseFail(vip_month, -1, CLIENT_NOT_READY, )"), host.calls)
        assertFalse(AdContext.isPlacementReady("vip_month"))
        assertFalse(AdContext.isAdFree())
    }

    @Test
    fun withoutPlayStoreTheConnectionFailureReachesTheManagersListener() {
        // Debug mode is on only while start runs, so the connection failure's log line is written
        // and nothing later adds to the log.
        AdContext.debugMode = true // the listener's only trace of a billing error is its log line
        start()
        AdContext.debugMode = false

        // The log line is BILLING_ERROR followed by the response code, so the code is appended
        // before the containment check.
        assertTrue(ShadowLog.getLogs().any { "BILLING_ERROR" + BillingResponseCode.BILLING_UNAVAILABLE in it.msg })
        assertEquals(emptyList<String>(), host.calls)
    }

    @Test
    fun purchasesBeforeInitFailWithProductNotExist() {
        // A null config and a config whose flag is false both leave the manager uninitialised.
        BillingManager.init(Sdk.app, null)
        BillingManager.init(Sdk.app, gp(null, need = false))
        assertFalse(BillingManager.initialized)

        AdContext.showMediaBanner(activity, "no_ads")
        AdContext.showMediaAd(activity, "vip_month")
        idle()

        // Purchases on an uninitialised manager fail with 999999 and PRODUCT_NOT_EXIST, and the
        // dialog is not left showing.
        assertEquals(
            listOf("onPurchaseFail(no_ads, 999999, PRODUCT_NOT_EXIST, )", "onPurchaseFail(vip_month, 999999, PRODUCT_NOT_EXIST, )"),
            host.calls
        )
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun unsignedPurchaseWithoutLicenceKeyIsRefused() {
        start()
        // currentProductId names the product the listener reports against when an update arrives.
        BillingManager.currentProductId = "no_ads"

        // An OK update with an empty signature and no licence key is refused with code 6, and
        // nothing is recorded as owned.
        BillingManager.client.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase("no_ads")))
        idle()

        assertEquals(listOf("onPurchaseFail(no_ads, 6, ERROR, )"), host.calls)
        assertTrue(BillingManager.inAppPurchases.isEmpty())
        assertFalse(AdContext.isMediaReady("no_ads"))
    }

    @Test
    fun signedPurchaseStopsOnTheHiddenKeyAlgorithm() {
        // A 1024-bit RSA pair is made per run, and its Base64 public key becomes the licence key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        start(Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
        val unsigned = purchase("vip_month")
        // SHA1withRSA over the purchase's own original JSON yields a signature that matches that
        // JSON.
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private); update(unsigned.originalJson.toByteArray()); sign()
        }
        val signed = purchase("vip_month", signature = Base64.encodeToString(signature, Base64.NO_WRAP))

        // Verification throws a RuntimeException wrapping NoSuchAlgorithmException before any
        // outcome is reported, so the host hears nothing.
        val e = assertThrows(RuntimeException::class.java) {
            BillingManager.client.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(signed))
        }
        idle()

        assertTrue(e.cause is NoSuchAlgorithmException)
        assertEquals(emptyList<String>(), host.calls)
        assertFalse(AdContext.isPlacementReady("vip_month"))
    }

    @Test
    fun billingErrorsReachTheToastAndOnPurchaseFail() {
        start()
        BillingManager.currentProductId = "coins"
        val client = BillingManager.client

        // A cancel toasts its debug message. An already-owned error, having no message, toasts its
        // code name.
        client.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "cancelled"), null)
        assertEquals("cancelled", ShadowToast.getTextOfLatestToast())
        client.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals("ITEM_ALREADY_OWNED", ShadowToast.getTextOfLatestToast())
        // Neither a purchase in state 4 nor a billing error sent straight to the listener adds a
        // host call. Only the two response codes above do.
        client.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase("coins", state = 4)))
        client.purchaseListener!!.onBillingError(client, BillingResponse(ErrorType.BILLING_ERROR, 3, "unavailable"))
        idle()

        assertEquals(
            listOf("onPurchaseFail(coins, 1, USER_CANCELED, cancelled)", "onPurchaseFail(coins, 7, ITEM_ALREADY_OWNED, )"),
            host.calls
        )
    }

    @Test
    fun fetchedProductTypesMeetTheHiddenTypeNames() {
        start()
        // The failed connection leaves no product details fetched.
        assertTrue(BillingManager.productInfos.isEmpty())

        val listener = BillingManager.client.purchaseListener!!
        // Both product types throw IllegalStateException on delivery, even with an empty list, and
        // onProductsFetched never reaches the host.
        assertThrows(IllegalStateException::class.java) { listener.onProductDetailsFetched(PlayType.INAPP, emptyList()) }
        assertThrows(IllegalStateException::class.java) { listener.onProductDetailsFetched(PlayType.SUBS, emptyList()) }
        assertEquals(emptyList<String>(), host.names().filter { it == "onProductsFetched" })
    }

    @Test
    fun purchaseFromAnotherAppFailsTheAllowListCheck() {
        start()
        // An allow list naming only another package makes the purchase call throw
        // IllegalArgumentException.
        Sdk.set(AdContext, "foolList", arrayListOf("com.other.app"))

        assertThrows(IllegalArgumentException::class.java) { AdContext.showMediaBanner(activity, "no_ads") }
    }
}
