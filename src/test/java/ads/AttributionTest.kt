/*
 * Tests AdContext.initAdjust, the attribution start-up. AdContext is a shared object, so setup
 * clears its config, ready flag, timer-expired flag and timer. With a config that passed the
 * licence check and a five-part key, initAdjust marks attribution ready and starts a wait timer.
 * That timer fires after more than nine seconds but within eleven, and calls nothing on the host.
 * Without such a config nothing starts.
 */
package ads

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AttributionTest {

    @Before
    fun setUp() {
        Sdk.set(AdContext, "config", null)
        Sdk.set(AdContext, "adjustReady", false)
        Sdk.set(AdContext, "timerExpired", false)
        Sdk.set(AdContext, "timer", null)
    }

    @Test
    fun withoutAttributionTheWaitTimerRunsOutIntoTheTimeout() {
        val host = Sdk.Host()
        val config = Sdk.config()
        config.ajConfig.key = mutableListOf(1.0, 2.0, 3.0, 4.0, 5.0) // app secret parts as Gson reads them
        Sdk.pastLicenceCheck(config)
        Sdk.set(AdContext, "callback", host.callback)

        AdContext.initAdjust()
        assertTrue(AdContext.adjustReady)
        assertEquals("", AdContext.getAttributionCampaign()) // fallback values are hidden strings
        assertEquals("", AdContext.getAttributionCreative())
        assertFalse(AdContext.isAdjustRecorded())

        // Nine seconds in, the timer has not fired; two more seconds take it past its deadline.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        assertEquals(false, Sdk.get(AdContext, "timerExpired"))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(true, Sdk.get(AdContext, "timerExpired"))
        // The timeout itself makes no host callback.
        assertTrue(host.calls.isEmpty())
    }

    @Test
    fun attributionDoesNotStartBeforeTheConfigPassedTheCheck() {
        AdContext.initAdjust()
        assertFalse(AdContext.adjustReady)
        assertNull(Sdk.get(AdContext, "timer"))
    }
}
