/*
 * Tests how AdContext starts the ad platforms and how interstitial, reward and banner shows pass
 * through AdDisplayManager. All of that state lives in shared objects. So before each test, setup
 * resets AdContext's started flag, dialog and last-show times, the scheduler's pending loads, the
 * platform's ready and enabled flags, the manager's providers and showing flag, the loader's rule
 * and id lists, and the stored ad counters. It then builds a fresh activity. The host records its
 * callbacks as strings, and the tests idle the main looper so posted work runs before they compare
 * the call lists.
 */
package app.ads

import adconfig.AdConfigLoader
import ads.AdContext
import ads.levelplay.BannerAdapter
import ads.levelplay.InterstitialAdapter
import ads.levelplay.IronSourcePlatform
import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.ads.listener.AdState
import app.ads.listener.LoggingAdListener
import app.analytics.AdPrefs
import com.ironsource.mediationsdk.IronSource
import java.lang.ref.SoftReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AdDisplayManagerTest {

    private val host = Sdk.Host()
    private lateinit var activity: Activity

    @Before
    fun reset() {
        Sdk.pastLicenceCheck()
        for ((name, value) in listOf("started" to false, "loadingDialog" to null,
                "lastInterstitialShowTime" to 0L, "lastRewardShowTime" to 0L)) Sdk.set(AdContext, name, value)
        AdRetryScheduler.pendingLoads.clear()
        Sdk.set(IronSource, "interstitialReady", false)
        AdDisplayManager.adProviders.clear()
        AdDisplayManager.showing = false
        IronSourcePlatform.enabled = false
        AdConfigLoader.interstitialRules = null
        AdConfigLoader.interstitialIds = null
        AdConfigLoader.rewardIds = null
        AdPrefs.prefs.edit().clear().commit()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start() {
        AdContext.start(activity, host.callback)
        idle()
    }

    private fun dialogShowing() = (Sdk.get(AdContext, "loadingDialog") as Dialog?)?.isShowing == true

    @Test
    fun startResolvesThePlatformAndPreloadsItsSlot() {
        AdContext.start(activity, host.callback)
        // start posts its work, so no slot is pending until the looper idles.
        assertTrue(AdRetryScheduler.pendingLoads.isEmpty())
        idle()
        // Every platform name is "": all three resolve to IronSource, whose init gets the config's app key, then "" twice.
        assertSame(IronSourcePlatform, AdDisplayManager.adProviders.values.single())
        assertTrue(IronSourcePlatform.isSupported())
        val loader = AdRetryScheduler.pendingLoads.values.single().loader
        assertTrue(loader is InterstitialAdapter)
        // The preloaded interstitial loader sits idle, and the platform reports no interstitial
        // ready.
        assertEquals(AdState.IDLE, loader!!.state)
        assertFalse(IronSource.isInterstitialReady())
        // Start-up makes no host callback.
        assertEquals(emptyList<String>(), host.calls)
    }

    @Test
    fun showInterstitialShowsTheLoadingDialogAndReportsAMissingSlotList() {
        start()
        AdConfigLoader.interstitialRules = arrayListOf(1, 0, 0, 0)
        AdContext.showInterstitial()
        // Running a single posted task shows the loading dialog before the rest of the show runs.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(dialogShowing())
        idle()
        // The rules allow the show, but with no interstitial id list the host gets
        // onInterstitialShowFail with an empty reason and 0, and the dialog is dismissed.
        assertEquals(listOf("onInterstitialShowFail(, 0)"), host.calls)
        assertFalse(dialogShowing())

        // With a slot list every slot key is "" (the splash key): the show goes to the splash, which has no ad.
        host.calls.clear()
        AdConfigLoader.interstitialIds = arrayListOf(1)
        // Without this reset, the earlier show time would make the next call return with no
        // callback, as the repeated call further down shows.
        Sdk.set(AdContext, "lastInterstitialShowTime", 0L)
        AdContext.showInterstitial()
        idle()
        assertEquals(emptyList<String>(), host.calls)
        // No failure is reported, and the loading dialog stays up.
        assertTrue(dialogShowing())
    }

    @Test
    fun interstitialFrequencyRules() {
        start()
        AdConfigLoader.interstitialIds = arrayListOf(1)
        // Each call clears the last show time and swaps in new rules, but the counters stored in
        // AdPrefs carry over, so identical rules can pass one call and fail the next.
        fun show(vararg rules: Int): List<String> {
            host.calls.clear()
            Sdk.set(AdContext, "lastInterstitialShowTime", 0L)
            AdConfigLoader.interstitialRules = ArrayList(rules.toList())
            AdContext.showInterstitial()
            idle()
            return host.calls.toList()
        }
        val none = emptyList<String>()
        assertEquals(listOf("onInterstitialShowFail(, 0)"), show(0, 0, 0, 0))
        assertEquals(listOf("onInterstitialShowFail(23, 0)"), show(1, 3, 0, 0))
        // Repeating rules 1,3,2,0 gives pass, fail, pass: the outcome depends on how many calls
        // came before.
        assertEquals(none, show(1, 3, 2, 0))
        assertEquals(listOf("onInterstitialShowFail(12, 0)"), show(1, 3, 2, 0))
        assertEquals(none, show(1, 3, 2, 0))
        // A three-item rule list fails with an empty reason, the same as all-zero rules.
        assertEquals(listOf("onInterstitialShowFail(, 0)"), show(1, 0, 0))
        AdPrefs.putInt(2, AdPrefs.KEY_INTERSTITIAL_SHOWN)
        // With the stored count at 2, a fourth rule of 3 lets the show through; after that show, a
        // fourth rule of 2 fails.
        assertEquals(none, show(1, 0, 0, 3))
        assertEquals(listOf("onInterstitialShowFail(, 0)"), show(1, 0, 0, 2))

        host.calls.clear()
        AdContext.showInterstitial()
        idle()
        // Calling again without clearing the last show time returns with no host callback at all.
        assertEquals(none, host.calls)

        Sdk.set(AdContext, "started", false)
        // Once started is false, the show fails at once with an empty reason even though the rules
        // allow it.
        assertEquals(listOf("onInterstitialShowFail(, 0)"), show(1, 0, 0, 0))
    }

    @Test
    fun showRewardVideoShowsTheLoadingDialogAndReportsAMissingSlotList() {
        start()
        AdContext.showRewardVideo()
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(dialogShowing())
        idle()
        assertEquals(listOf("onRewardVideoShowFail(, 0)"), host.calls)
        // As with interstitials, the missing reward id list is reported as a failure, and the
        // dialog is dismissed.
        assertFalse(dialogShowing())

        host.calls.clear()
        Sdk.set(AdContext, "lastRewardShowTime", 0L)
        Sdk.set(AdContext, "started", false)
        Sdk.set(AdContext, "loadingDialog", null)
        AdContext.showRewardVideo()
        idle()
        assertEquals(listOf("onRewardVideoShowFail(, 0)"), host.calls)
        // When not started, the failure is reported without any loading dialog being created.
        assertNull(Sdk.get(AdContext, "loadingDialog"))
    }

    @Test
    fun aLoadWithoutAnActivityLeavesTheLoaderFreeToLoadAgain() {
        for (loader in listOf(InterstitialAdapter(), BannerAdapter())) {
            val events = mutableListOf<String>()
            Sdk.set(AdContext, "currentActivity", SoftReference<Activity>(null))
            loader.loadAd("unit", adEvents(events))
            Sdk.set(AdContext, "currentActivity", SoftReference(activity))
            loader.loadAd("unit", adEvents(events))
            // A load with no activity must not leave the loader marked busy: the next load, made
            // with an activity, still sends its request.
            assertEquals("reportAdRequest()", events.last())
        }
    }

    @Test
    fun setCardCountShowsTheBannerAndReportStartRemovesIt() {
        start()
        // Initializing the platform with the config's app key lets the banner load.
        IronSourcePlatform.init(activity, Sdk.config().isAppKey)
        // The only slot key is "", which the platform reads as the interstitial's: the banner loader is put in by hand.
        val slot = AdRetryScheduler.pendingLoads.values.single()
        val banner = BannerAdapter()
        // The banner replaces the slot's loader, so setCardCount acts on it.
        slot.loader = banner
        AdContext.setCardCount(1)
        // The banner loads with the slot's ad position and a listener tied to the slot and its ad
        // unit id.
        banner.loadAd(slot.config!!.adPosition, LoggingAdListener(slot.config!!.business, slot, AdEventDispatcher(slot.adUnitId)))
        idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val view = banner.banner!!
        assertSame(content, view.parent)
        assertEquals(Gravity.TOP, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        // The loaded banner sits in the activity's content view, aligned to the top, and the
        // manager marks itself as showing.
        assertTrue(AdDisplayManager.showing)

        host.calls.clear()
        AdContext.reportStart()
        idle()
        assertFalse(AdDisplayManager.showing)
        assertNull(view.parent)
        // reportStart takes the banner off the screen, clears showing and tells the host
        // onBannerRemoved.
        assertTrue("onBannerRemoved()" in host.calls)
    }

    @Test
    fun setCardCountReportsAFailureWhileNoBannerPlatformIsUp() {
        start()
        IronSourcePlatform.enabled = false
        AdContext.setCardCount(0)
        idle()
        assertEquals(listOf("onBannerShowFail()"), host.calls)
        // With the platform disabled, setCardCount reports onBannerShowFail but still leaves
        // showing set.
        assertTrue(AdDisplayManager.showing)
    }
}
