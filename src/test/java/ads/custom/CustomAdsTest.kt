/*
 * Tests the custom-ads loader in ads.custom and the weighted provider that picks from its list. A
 * MockWebServer serves the custom config, and useUrl installs a config whose request URL points at
 * that server. Setup clears the loaded config, the last load time, the retry count and the rule
 * loader's promotion list, because all of them are shared across tests. Requests run on OkHttp's
 * dispatcher, so load blocks until the dispatcher goes idle before any assertion runs.
 */
package ads.custom

import android.os.Looper
import android.os.SystemClock
import app.ads.*
import com.example.ad_lib.sdk.bean.*
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk
import adconfig.AdConfigLoader as RuleLoader

@RunWith(RobolectricTestRunner::class)
class CustomAdsTest {

    private val server = MockWebServer()

    @Before
    fun reset() {
        Sdk.pastLicenceCheck()
        AdConfigLoader.customConfig = null
        AdConfigLoader.lastLoadTime = 0
        AdConfigLoader.retryCount = 0.0
        RuleLoader.promotionBeans = null
    }

    @After
    fun stop() = server.shutdown()

    // The config's app name is the one part of the custom-ads URL that is not hidden.
    private fun useUrl(url: String) = Sdk.pastLicenceCheck(Sdk.config().copy(requestConfig = RequestConfig(url)))

    /**
     * The latch counts down in the dispatcher's idle callback, so the wait ends only once the
     * request and its handling are done; the 20-second limit keeps a hung request from stalling
     * the run.
     */
    private fun load(run: () -> Unit = AdConfigLoader::loadConfig) {
        val done = CountDownLatch(1)
        AdConfigLoader.httpClient.dispatcher.idleCallback = Runnable { done.countDown() }
        run()
        assertTrue(done.await(20, SECONDS))
    }

    @Test
    fun loadConfigReadsTheCustomAdsWithoutThisApp() {
        val ad = { pack: String -> """{"appName":"App $pack","packName":"$pack","deepLink":"market://x","weight":2}""" }
        // The first response is a 500, so the first load leaves customConfig null; the second
        // response carries two ads.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody(
            """{"adPrivacy":"market://privacy","adCustomList":[${ad(Sdk.app.packageName)},${ad("com.other.app")}]}"""))
        useUrl(server.url("/custom").toString())
        load()
        assertNull(AdConfigLoader.customConfig)
        load()
        // The ad whose package is this app's own is dropped, and only the other app's ad remains.
        assertEquals(listOf("com.other.app"), AdConfigLoader.getCustomAds()?.map { it.packName })
        assertEquals("market://privacy", AdConfigLoader.getAdPrivacy())
        AdConfigLoader.loadConfig()
        // A third loadConfig after the success sends no request, so the server saw exactly two.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun failedLoadsRetryAfterDoublingDelays() {
        val url = server.url("/custom").toString()
        // Shutting the server down makes every request fail, which sends the loads down the retry
        // path.
        server.shutdown()
        useUrl(url)
        val main = shadowOf(Looper.getMainLooper())
        load()
        // The first failure schedules a retry on the main looper 2000 ms ahead.
        assertEquals(SystemClock.uptimeMillis() + 2000, main.nextScheduledTaskTime.toMillis())
        // Idling 2000 ms runs that retry, which fails again and schedules the next one 4000 ms
        // ahead; retryCount now stands at 2.
        load { ShadowLooper.idleMainLooper(2000, MILLISECONDS) }
        assertEquals(SystemClock.uptimeMillis() + 4000, main.nextScheduledTaskTime.toMillis())
        assertEquals(2.0, AdConfigLoader.retryCount, 0.0)
    }

    @Test
    fun withTheHiddenUrlTheAppNameAloneIsNoUrl() {
        // With the default config's request URL, loadConfig throws IllegalArgumentException before
        // any request is sent.
        assertThrows(IllegalArgumentException::class.java) { AdConfigLoader.loadConfig() }
    }

    @Test
    fun customAdsAreChosenByWeight() {
        val a = customAd("com.a", 0.0)
        val b = customAd("com.b", 3.0)
        AdConfigLoader.customConfig = CustomConfig("", mutableListOf(a, b))
        val provider = WeightedAdProvider()
        val events = mutableListOf<String>()
        provider.loadAd("custom", adEvents(events))
        // Ad a has weight 0.0 and b has 3.0, so b is picked, reported as loaded and set as
        // AdCardManager's current config.
        assertEquals(b, provider.currentAd)
        assertTrue(events.last().startsWith("reportAdLoaded"))
        assertTrue(AdCardManager.hasConfig())
        assertEquals(b, Sdk.get(AdCardManager, "currentConfig"))

        // A promotion list replaces the weights and leaves out ads it does not name.
        RuleLoader.promotionBeans = arrayListOf(PromotionBean(4.0, "com.a"))
        provider.loadAd("custom", adEvents(events))
        assertEquals(a, provider.currentAd)
        // Ad a is picked, and its own weight field now holds 4.0, so the promotion weight is
        // written into the ad object itself.
        assertEquals(4.0, a.weight, 0.0)
        Sdk.set(AdCardManager, "currentConfig", null)
        assertTrue(AdCardManager.hasConfig())
        // With the current config cleared, hasConfig fills it again and picks a, as the promotion
        // says.
        assertEquals(a, Sdk.get(AdCardManager, "currentConfig"))

        // A promotion list that names no ad leaves each ad its own weight, and weights under one still choose.
        val c = customAd("com.c", 0.5)
        AdConfigLoader.customConfig = CustomConfig("", mutableListOf(c))
        RuleLoader.promotionBeans = arrayListOf(PromotionBean(4.0, "com.none"))
        provider.loadAd("custom", adEvents(events))
        // The single ad is picked even though its weight is 0.5.
        assertEquals(c, provider.currentAd)
        Sdk.set(AdCardManager, "currentConfig", null)
        assertTrue(AdCardManager.hasConfig())

        AdConfigLoader.customConfig = null
        provider.loadAd("custom", adEvents(events))
        // With no custom config, loading reports an error with code 999999.
        assertTrue(events.last().startsWith("reportAdError(999999"))
        provider.currentAd = null
        provider.showAd("full")
        // Showing with no current ad reports a show error with the same code.
        assertTrue(events.last().startsWith("reportAdShowError(999999"))
    }
}
