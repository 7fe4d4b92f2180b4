/*
 * Checks AdRetryScheduler's periodic reload. After AdContext.start preloads the configured slot,
 * the test clears the pending loads and advances the main looper. Nothing reloads within 44,999
 * ms, and at exactly 45,000 ms the slot is queued again with a loader and the same config. The
 * cycle repeats the same way a second time.
 */
package app.ads

import ads.AdContext
import android.app.Activity
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk

// One test only: the 45-second chain starts when AdRetryScheduler is first used, and a new test's looper drops it.
@RunWith(RobolectricTestRunner::class)
class AdRetrySchedulerTest {

    @Test
    fun everyFortyFiveSecondsConfiguredSlotsThatAreNotHeldAreLoadedAgain() {
        Sdk.pastLicenceCheck()
        AdContext.start(Robolectric.buildActivity(Activity::class.java).setup().get(), Sdk.Host().callback)
        shadowOf(Looper.getMainLooper()).idle()
        val first = AdRetryScheduler.pendingLoads.values.single()
        repeat(2) {
            AdRetryScheduler.pendingLoads.clear()
            ShadowLooper.idleMainLooper(44_999, TimeUnit.MILLISECONDS)
            assertTrue(AdRetryScheduler.pendingLoads.isEmpty())
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
            val slot = AdRetryScheduler.pendingLoads.values.single()
            // Each cycle builds a new slot object rather than reusing the first.
            assertTrue(slot !== first && slot.loader != null)
            assertEquals(first.config, slot.config)
        }
    }
}
