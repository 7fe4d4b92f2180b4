/*
 * Tests the card ad: the rules that gate AdContext.showCardAd, the custom card AdCardManager draws
 * into the activity, its link handling, timed hiding and layout, and the native card. The
 * top-level helpers, which other tests also use, build a recording AdCallback proxy, a custom ad
 * with a store link, a check for store intents and a minimal WebResourceRequest. Setup hides any
 * card and clears the counters and id lists. It then installs one custom ad for another app and
 * starts AdContext on a fresh activity.
 */
package app.ads

import ad.sdk.NativeAdManager
import adconfig.AdConfigLoader
import ads.AdContext
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import app.ads.listener.AdCallback
import app.analytics.AdPrefs
import com.example.ad_lib.R
import com.example.ad_lib.sdk.bean.*
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk

/**
 * Each AdCallback call is recorded as its name followed by its arguments joined with commas, or by
 * empty parentheses when there are none, as in reportAdRequest(); the call then returns null.
 */
internal fun adEvents(calls: MutableList<String>) = Proxy.newProxyInstance(
    AdCallback::class.java.classLoader, arrayOf(AdCallback::class.java)
) { _, m, a -> calls.add("${m.name}(${a?.joinToString() ?: ""})"); null } as AdCallback

/**
 * Only the package, the weight and the store link built from the package vary; every other field
 * is fixed.
 */
internal fun customAd(pack: String, weight: Double) = CustomAdConfig(
    "desc", "title", "", "App $pack", "", "", "market://details?id=$pack", pack, "", 4f, "", weight, 0.0, 0.0
)

/**
 * Checks that the intent opens the given link in the Play Store app.
 */
internal fun assertStore(link: String, intent: Intent) {
    assertEquals(link, intent.dataString)
    assertEquals("com.android.vending", intent.`package`)
}

/**
 * Only the URL matters to the callers; the other answers describe a main-frame GET with a user
 * gesture.
 */
internal fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class CardAdTest {

    private val host = Sdk.Host()
    private lateinit var activity: Activity
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)

    @Before
    fun reset() {
        Sdk.pastLicenceCheck()
        AdCardManager.hideCard()
        Sdk.set(AdContext, "started", false)
        AdPrefs.prefs.edit().clear().commit()
        AdConfigLoader.slotIds = null
        AdConfigLoader.bannerIds = null
        AdConfigLoader.promotionBeans = null
        ads.custom.AdConfigLoader.customConfig = CustomConfig("", mutableListOf(customAd("com.other.app", 1.0)))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdContext.start(activity, host.callback)
        idle()
        // Start-up callbacks are cleared so each test sees only its own calls.
        host.calls.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // True when the rules let the card through to AdDisplayManager.
    private fun showCard(rules: List<Int>?): Boolean {
        AdConfigLoader.slotIds = rules?.let { ArrayList(it) }
        // adSize is first set to another size, so finding SIZE300X250 afterwards proves showCardAd
        // got past the rules.
        AdCardManager.adSize = WCardAdSize.SIZE640X360
        // Clearing the last card show time keeps the interval check from blocking repeated calls.
        Sdk.set(AdContext, "lastCardShowTime", 0L)
        AdContext.showCardAd(WCardAdSize.SIZE300X250, 0, 0, 90, 4, 0f)
        idle()
        return AdCardManager.adSize === WCardAdSize.SIZE300X250
    }

    @Test
    fun showCardAdHandsTheCardToTheDisplayManager() {
        AdConfigLoader.bannerIds = arrayListOf(1)
        assertTrue(showCard(listOf(1, 0, 0, 0)))
        // The rotation passed to showCardAd is stored on AdCardManager.
        assertEquals(90, AdCardManager.rotation)
        // Every slot key is "": the list's one entry is the splash slot, which holds no ad, so the card fails.
        assertEquals(listOf("onCardAdShowFail"), host.names())
    }

    @Test
    fun cardRulesGateTheCard() {
        // All-zero rules and a three-item list both block the card.
        assertFalse(showCard(listOf(0, 0, 0, 0)))
        assertFalse(showCard(listOf(1, 0, 0)))
        AdPrefs.prefs.edit().clear().commit()
        // With rules 1,2,0,0, two blocked calls come before one that passes.
        assertEquals(listOf(false, false, true), List(3) { showCard(listOf(1, 2, 0, 0)) })
        AdPrefs.prefs.edit().clear().commit()
        // Rules 1,0,1,0 alternate: pass, block, pass, block.
        assertEquals(listOf(true, false, true, false), List(4) { showCard(listOf(1, 0, 1, 0)) })
        repeat(2) {
            if (AdCardManager.hasConfig()) AdCardManager.showBannerCard()
            idle()
        }
        // After two direct card shows, a fourth rule of 2 blocks the card and a rule of 3 lets it
        // through.
        assertFalse(showCard(listOf(1, 0, 0, 2)))
        assertTrue(showCard(listOf(1, 0, 0, 3)))
        Sdk.set(AdContext, "started", false)
        // Before start, the card is blocked whatever the rules say.
        assertFalse(showCard(listOf(1, 0, 0, 0)))
    }

    @Test
    fun customCardIsAttachedOpensItsLinkAndHidesOnTime() {
        AdConfigLoader.slotIds = arrayListOf(1, 0, 0, 0, 0, 1, 3)
        // hasConfig picks the current custom ad, which showBannerCard then draws.
        assertTrue(AdCardManager.hasConfig())
        AdCardManager.showBannerCard()
        idle()
        val card = root.findViewById<View>(R.id.native_ad_view)
        assertEquals("App com.other.app", card.findViewById<TextView>(R.id.ad_headline).text.toString())
        assertEquals(listOf("onCardAdShow"), host.names())

        card.performClick()
        val webView = card.findViewById<WebView>(R.id.webView)
        val link = "market://details?id=com.other.app"
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest(link))
        // A click loads the ad's store link in the card's WebView; when the WebView client
        // intercepts that link, it starts a Play Store intent instead.
        assertStore(link, shadowOf(activity).nextStartedActivity)

        ShadowLooper.idleMainLooper(2, SECONDS)
        assertNotNull(root.findViewById(R.id.native_ad_view))
        ShadowLooper.idleMainLooper(2, SECONDS)
        assertNull(root.findViewById(R.id.native_ad_view))
        // The card is still attached after 2 seconds and gone after 4, and the host sees the show
        // and then the removal.
        assertEquals(listOf("onCardAdShow", "onCardAdRemoved"), host.names())
    }

    @Test
    fun resumingRemovesOnlyACardThatIsUp() {
        AdContext.runPendingInit()
        idle()
        // With no card up, runPendingInit reports nothing.
        assertEquals(emptyList<String>(), host.names())

        assertTrue(AdCardManager.hasConfig())
        AdCardManager.showBannerCard()
        idle()
        AdContext.runPendingInit()
        idle()
        assertNull(root.findViewById(R.id.native_ad_view))
        // With a card up, runPendingInit removes it and reports onCardAdRemoved.
        assertEquals(listOf("onCardAdShow", "onCardAdRemoved"), host.names())
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-hdpi")
    fun theCardsTextFitsTheHeightItsSizeGives() {
        AdCardManager.adSize = WCardAdSize.SIZE300X250
        assertTrue(AdCardManager.hasConfig())
        AdCardManager.showBannerCard()
        idle()
        val card = root.findViewById<ViewGroup>(R.id.native_ad_view)
        // On this 320dp-wide hdpi screen the card is 480 px wide, so a 300x250 card is 480 * 250 /
        // 300 = 400 px tall.
        assertEquals(480 * 250 / 300, card.height)
        for (id in listOf(R.id.ad_headline, R.id.ad_body, R.id.ad_call_to_action)) {
            val view = card.findViewById<View>(id)
            val bounds = Rect(0, 0, view.width, view.height)
            card.offsetDescendantRectToMyCoords(view, bounds)
            // Each text view's bounds, mapped into the card's coordinates, must stay within the
            // card's height.
            assertTrue("view $id at $bounds", bounds.top >= 0 && bounds.bottom <= card.height)
        }
    }

    @Test
    fun nativeCardShowsTheLoadedAdUntilHidden() {
        AdConfigLoader.nativeIdBeans = arrayListOf(NativeIdBean(1f, "native-unit"))
        val events = mutableListOf<String>()
        val manager = NativeAdManager()
        manager.loadAd(null, adEvents(events))
        idle()
        manager.showAd("")
        idle()
        assertNotNull(root.findViewById(R.id.native_ad_view))
        assertEquals(listOf("onCardAdShow"), host.names())
        // With one native id, the loaded ad shows as the native card view, the host gets
        // onCardAdShow, and the callback receives dispatchAdEvent with null.
        assertTrue("dispatchAdEvent(null)" in events)

        AdCardManager.hideCard()
        assertNull(root.findViewById(R.id.native_ad_view))
        // Card kinds are tracked as "": hiding takes the custom-card branch and never releases the native ad.
        assertFalse(manager.isReady())
    }
}
