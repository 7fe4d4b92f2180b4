/*
 * Drives an ad slot through AdContext and checks what the host callback hears for a successful
 * show, a load error, a show that times out, a stalled banner load and a failed preload. reset
 * puts back every shared field these tests read and builds a fresh activity. startedSlot then
 * leaves exactly one controller waiting in AdRetryScheduler.pendingLoads. Each later step advances
 * the main looper, either by idle for what is already due or by idleFor for a fixed number of
 * seconds, so queued callbacks and timers fire in a known order.
 */
package app.ads.listener

import ads.AdContext
import ads.levelplay.BannerAdapter
import ads.levelplay.IronSourcePlatform
import android.app.Activity
import android.app.Dialog
import android.os.Looper
import app.ads.AdRetryScheduler
import app.analytics.AdPrefs
import com.ironsource.mediationsdk.IronSource
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AdSlotControllerTest {

    private val host = Sdk.Host()
    private lateinit var activity: Activity

    /**
     * AdContext, AdRetryScheduler, IronSource and AdPrefs are objects whose fields outlive a
     * single test. Each one is reset so no test sees another's started flag, dialog, queued slot,
     * readiness or stored counters.
     */
    @Before
    fun reset() {
        Sdk.pastLicenceCheck()
        Sdk.set(AdContext, "started", false)
        Sdk.set(AdContext, "loadingDialog", null)
        AdRetryScheduler.pendingLoads.clear()
        Sdk.set(IronSource, "interstitialReady", false)
        // commit writes synchronously, so the prefs are empty before the activity is built. apply
        // would give no such guarantee.
        AdPrefs.prefs.edit().clear().commit()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Runs only tasks already due. The clock does not move, so delayed retries and timeouts stay
     * queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper clock forward by the given seconds and runs every task that falls due
     * within that window.
     */
    private fun idleFor(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /**
     * A null dialog counts as not showing, so this is false both before any dialog exists and
     * after it is dismissed.
     */
    private fun dialogShowing() = (Sdk.get(AdContext, "loadingDialog") as Dialog?)?.isShowing == true

    /** AdContext.start, whose preload fails: IronSource's last init gets "" (see AdDisplayManagerTest). */
    private fun startedSlot(): AdSlotController {
        AdContext.start(activity, host.callback)
        idle()
        // single throws unless exactly one controller is pending, so a start that queued none or
        // several fails here.
        return AdRetryScheduler.pendingLoads.values.single()
    }

    private fun showWithDialog(slot: AdSlotController) {
        // The dialog is shown through a posted task, so idle must run before the assertion can see
        // it.
        AdContext.postShowDialog()
        idle()
        assertTrue(dialogShowing())
        slot.showAd(slot.placement)
    }

    @Test
    fun showWaitsForTheLoadThenReportsShowAndCloseAndReloads() {
        val slot = startedSlot()
        // Re-initialising with the config's app key lets the next load succeed, whereas the
        // preload failed.
        IronSourcePlatform.init(activity, Sdk.config().isAppKey)
        showWithDialog(slot)
        // The show is waiting on that load, and the flag stays up until the looper delivers the
        // load's answer.
        assertTrue(slot.loading)
        idle()
        assertEquals(listOf("onInterstitialShow(1)", "onInterstitialClose(1)"), host.calls)
        assertFalse(dialogShowing())
        assertFalse(slot.loading)
        // The interstitial-shown counter in prefs is bumped exactly once per completed show.
        assertEquals(1, AdPrefs.getInt(AdPrefs.KEY_INTERSTITIAL_SHOWN))
        assertTrue(slot.isAdReady())
        // Sixty more seconds bring no further host call, yet the loader ends READY, so the reload
        // after close never reaches the host.
        idleFor(60)
        assertEquals(2, host.calls.size)
        assertEquals(AdState.READY, slot.loader!!.state)
    }

    @Test
    fun aLoadErrorWhileShowingIsReportedOnceAndEndsTheShow() {
        val slot = startedSlot()
        // Without the re-init the app key is still missing, so the load started by the show fails.
        showWithDialog(slot)
        idle()
        // The placement key is "", which the listener reads as the banner's: the host hears a banner failure.
        assertEquals(listOf("onBannerShowFail(No app key)"), host.calls)
        assertFalse(dialogShowing())
        assertFalse(slot.loading)
        // Running past the ten-second show timeout proves the error already ended the show, since
        // no timeout report follows it.
        idleFor(10)
        assertEquals(1, host.calls.size)
    }

    @Test
    fun aShowWhoseLoadDoesNotAnswerTimesOutAfterTenSeconds() {
        val slot = startedSlot()
        IronSourcePlatform.init(activity, Sdk.config().isAppKey)
        // Forcing LOADING makes the show wait on a load that will never answer.
        slot.loader!!.state = AdState.LOADING
        showWithDialog(slot)
        // Nine seconds and then one more pin the timeout at exactly ten seconds: nothing before
        // it, one failure at it.
        idleFor(9)
        assertEquals(emptyList<String>(), host.calls)
        idleFor(1)
        assertEquals(listOf("onInterstitialShowFail(, 1)"), host.calls)
        assertFalse(dialogShowing())
        assertTrue(slot.timedOut)
        assertFalse(slot.loading)

        // A load that lands after the timeout still makes the slot ready, but the host hears
        // nothing more about the abandoned show.
        IronSource.loadInterstitial()
        idle()
        assertEquals(1, host.calls.size)
        assertTrue(slot.isAdReady())
    }

    @Test
    fun aLoadThatDoesNotAnswerIsResetAfterSixtySeconds() {
        // BannerAdapter finds its activity through AdContext's current-activity reference, so it
        // is set directly here.
        Sdk.set(AdContext, "currentActivity", SoftReference(activity))
        val banner = BannerAdapter()
        banner.loadAd("", null)
        IronSource.destroyBanner(banner.banner) // the network never answers this load
        // Fifty-nine seconds and then one more pin the reset to sixty seconds, measured from
        // loadAd.
        idleFor(59)
        assertEquals(AdState.LOADING, banner.state)
        idleFor(1)
        assertEquals(AdState.IDLE, banner.state)
    }

    @Test
    fun aFailedPreloadIsNotRetried() {
        val slot = startedSlot()
        // The valid key means any retry would now succeed, so the slot staying IDLE after 180
        // seconds shows that no retry ran.
        IronSourcePlatform.init(activity, Sdk.config().isAppKey)
        // The slot key is "", the one key the listener's 2^n-second backoff skips, and AdRetryScheduler's
        // 45-second retry skips every slot it already holds: no reload follows the failure.
        idleFor(180)
        assertFalse(slot.isAdReady())
        assertEquals(AdState.IDLE, slot.loader!!.state)
    }
}
