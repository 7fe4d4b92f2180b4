/*
 * Sends ThinkingTracker events to a local MockWebServer and reads them back as JSON records. It
 * checks record type, app id, account id and property values, and that a tracker without a server
 * URL stays off. setUp starts a fresh server and clears the tracker's sdk, its enabled flag and
 * AdContext.adjustReady. tearDown shuts the server down. Records can arrive in any order, so the
 * tests match them by content rather than by position.
 */
package app.analytics

import ads.AdContext
import app.ads.AdEventDispatcher
import com.example.ad_lib.sdk.bean.ThinkingConfig
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class ThinkingTrackerTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        ThinkingTracker.sdk = null
        ThinkingTracker.enabled = false
        Sdk.set(AdContext, "adjustReady", false)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Matches on values alone and ignores keys, so a record is found whatever key the tracker
     * stored the value under.
     */
    private fun JSONObject.carries(value: Any) =
        getJSONObject("properties").let { p -> p.keys().asSequence().any { p.get(it) == value } }

    /** Records the server receives, until each of [wanted] has matched one. */
    private fun awaitRecords(vararg wanted: (JSONObject) -> Boolean): List<JSONObject> {
        val seen = mutableListOf<JSONObject>()
        // Each wait is bounded at ten seconds. A timeout fails with the records seen so far, so a
        // missing event is named instead of hanging the run.
        while (!wanted.all { w -> seen.any(w) }) {
            val request = server.takeRequest(10, TimeUnit.SECONDS)
            assertNotNull("analytics server got only $seen", request)
            seen += JSONObject(request!!.body.readUtf8())
        }
        return seen
    }

    @Test
    fun eventsReachTheAnalyticsServerWithTheirProperties() {
        val th = ThinkingConfig(" app-id ", server.url("/sync").toString())
        Sdk.pastLicenceCheck(Sdk.config(thConfig = th))
        AdPrefs.putString("", "stored-ad-id") // the advertising id's prefs key is a hidden string: "" at run time

        ThinkingTracker.init(Sdk.app, th)
        ThinkingTracker.start()
        ThinkingTracker.trackErrorEvent("no fill")
        ThinkingTracker.setUserOnceValue("spring")

        // Besides the two tracked calls, start also sends an app_install event, and all three must
        // arrive.
        val seen = awaitRecords({ it.carries("no fill") }, { it.carries("spring") }, { it.optString("event") == "app_install" })
        val event = seen.first { it.carries("no fill") }
        assertEquals("track", event.getString("type"))
        assertEquals("app-id", event.getString("app_id"))
        assertEquals("stored-ad-id", event.getString("account_id"))
        assertEquals("user_setOnce", seen.first { it.carries("spring") }.getString("type"))
        // Starting the tracker also flags AdContext as ready for attribution.
        assertTrue(AdContext.adjustReady)
    }

    @Test
    fun typedAdEventsReachTheAnalyticsServer() {
        val th = ThinkingConfig("app-id", server.url("/sync").toString())
        Sdk.pastLicenceCheck(Sdk.config(thConfig = th))
        ThinkingTracker.init(Sdk.app, th)
        // These two records are drained first so that the next three takes are the ad events.
        repeat(2) { assertNotNull(server.takeRequest(10, TimeUnit.SECONDS)) } // the elapsed times of init and attribution

        AdContext.showInterstitial() // show start, then show fail: the SDK was not started
        AdEventDispatcher("").reportAdLoaded(null, 1.5f)

        // Every property key is a hidden string (""): each record keeps the last value its branch put.
        val values = List(3) {
            val request = server.takeRequest(10, TimeUnit.SECONDS)
            assertNotNull("analytics server got $it of 3 ad events", request)
            JSONObject(request!!.body.readUtf8()).getJSONObject("properties").get("")
        }
        // A set comparison ignores arrival order. The 1.5f comes back as 1.5 because JSON numbers
        // are parsed as doubles.
        assertEquals(setOf<Any>(2, "", 1.5), values.toSet())
        // A one-second wait that gets nothing shows that exactly three ad records were sent.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun trackerWithoutServerUrlStaysOffAndStillStartsAttribution() {
        Sdk.pastLicenceCheck(Sdk.config(thConfig = null))
        // An empty server URL leaves the tracker off: no sdk, no enabled flag, no request.
        // Attribution still starts.
        ThinkingTracker.init(Sdk.app, ThinkingConfig("app-id", ""))
        ThinkingTracker.start()
        ThinkingTracker.trackErrorEvent("no fill")

        assertFalse(ThinkingTracker.enabled)
        assertNull(ThinkingTracker.getSdk())
        assertEquals(0, server.requestCount)
        assertTrue(AdContext.adjustReady)
    }
}
