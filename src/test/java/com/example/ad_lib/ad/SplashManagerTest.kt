/*
 * Robolectric tests of SplashManager's show rules and ad loading, run against the AdContext state
 * that Sdk.pastLicenceCheck leaves. SplashManager, AdContext and the prefs are process-wide
 * objects, so reset must run before each test. It installs a live activity and a recording host
 * callback, clears the counters and both block flags, and lists two splash units. The first test
 * drives a foreground start through ProcessLifecycleOwner. The second feeds launch and shown
 * counts through outcome and reads back whether showSplash showed an ad, only preloaded one or did
 * nothing.
 */
package com.example.ad_lib.ad

import ad.sdk.AppOpenAdLoader
import adconfig.AdConfigLoader
import ads.AdContext
import android.app.Activity
import android.os.Looper
import androidx.lifecycle.*
import app.analytics.AdPrefs
import com.example.ad_lib.sdk.bean.SplashIdBean
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class SplashManagerTest {

    /**
     * Every host callback the SDK makes during a test is recorded here as a string; outcome clears
     * it between cases.
     */
    private val host = Sdk.Host()
    // The launch and rotation counters are both kept under one hidden key.
    private val countKey = StringLookup.StringDecryptor.decrypt("", "")

    @Before
    fun reset() {
        Sdk.pastLicenceCheck()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // AdContext keeps the current activity behind a SoftReference, so the field is given one
        // wrapping a Robolectric activity that has gone through setup.
        Sdk.set(AdContext, "currentActivity", SoftReference(activity))
        Sdk.set(AdContext, "callback", host.callback)
        // Cleared because the last assertion of showRulesGateTheSplash leaves this flag true.
        Sdk.set(SplashManager, "waitingAttribution", false)
        // Clears the launch, rotation and shown counters, so every test starts from zero.
        AdPrefs.prefs.edit().clear().commit()
        // The first test asserts that the first load gives unit-b and a later one gives unit-a.
        AdConfigLoader.splashBeans = arrayListOf(SplashIdBean(0.5f, "unit-b"), SplashIdBean(2f, "unit-a"))
        SplashManager.clearSplashAd()
        SplashManager.setShowBlocked(false)
        SplashManager.setBlocked(false)
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads SplashManager's private splashAd by reflection; null when no ad is held.
     */
    private fun loadedId() = (Sdk.get(SplashManager, "splashAd") as AppOpenAdLoader?)?.adUnitId

    @Test
    fun comingToTheForegroundShowsAnAppOpenAdAndPreloadsTheNext() {
        // The rule list leads with 1 here; showRulesGateTheSplash shows that a leading 0 gives no
        // splash at all.
        AdConfigLoader.idList = arrayListOf(1, 0, 0, 0, 0)
        SplashManager.init()
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Moves the main looper's clock 300 ms on, so the work scheduled by the foreground event
        // runs; idle() then runs what that work posted.
        ShadowLooper.idleMainLooper(300, MILLISECONDS)
        idle()
        // Ad type names are hidden: the host hears of the app open ad as a rewarded video (code 1).
        assertEquals(listOf("onRewardVideoShow(1)", "onRewardVideoFinish(1)"), host.calls)
        // KEY_COUNT is the shown counter: one show puts it at 1.
        assertEquals(1, AdPrefs.getInt(AdPrefs.KEY_COUNT))
        // After the show a next ad is already loaded, from the first unit.
        assertTrue(SplashManager.isSplashReady())
        assertEquals("unit-b", loadedId())
        // These loads, with the held ad cleared between them, end with unit-a loaded: the unit
        // changes from one load to the next.
        SplashManager.loadSplash(false)
        SplashManager.clearSplashAd()
        SplashManager.loadSplash(false)
        idle()
        assertEquals("unit-a", loadedId())
    }

    /** Runs showSplash at this launch count and shown count: "show", "preload" or "none". */
    private fun outcome(rules: List<Int>, launch: Int, shown: Int = 0): String {
        SplashManager.clearSplashAd()
        host.calls.clear()
        // AdPrefs.putInt takes the value first and the key second.
        AdPrefs.putInt(launch, countKey)
        AdPrefs.putInt(shown, AdPrefs.KEY_COUNT)
        AdConfigLoader.idList = ArrayList(rules)
        SplashManager.showSplash()
        idle()
        // Any host call counts as a show, even if a next ad was loaded too; a held ad with no host
        // call means showSplash only preloaded.
        return when {
            host.calls.isNotEmpty() -> "show"
            SplashManager.isSplashReady() -> "preload"
            else -> "none"
        }
    }

    @Test
    fun showRulesGateTheSplash() {
        // A leading 0 gives nothing, and so does the next case, whose list has only three entries.
        assertEquals("none", outcome(listOf(0, 0, 0, 0), 1))
        assertEquals("none", outcome(listOf(1, 0, 0), 1))
        // With [1, 2, 0, 0], launch 2 only preloads and launch 3 shows.
        assertEquals(listOf("preload", "show"), (2..3).map { outcome(listOf(1, 2, 0, 0), it) })
        // With [1, 0, 2, 0], launches 1 and 4 show and launches 2 and 3 only preload.
        assertEquals(listOf("show", "preload", "preload", "show"), (1..4).map { outcome(listOf(1, 0, 2, 0), it) })
        // With [1, 0, 0, 2] at launch 1, a shown count of 1 still shows and a shown count of 2
        // gives nothing.
        assertEquals(listOf("show", "none"), (1..2).map { outcome(listOf(1, 0, 0, 2), 1, it) })

        // Either block flag alone turns a show into nothing; each is cleared again so that later
        // cases are not blocked.
        SplashManager.setBlocked(true)
        assertEquals("none", outcome(listOf(1, 0, 0, 0), 1))
        SplashManager.setBlocked(false)
        SplashManager.setShowBlocked(true)
        assertEquals("none", outcome(listOf(1, 0, 0, 0), 1))
        SplashManager.setShowBlocked(false)

        // Waiting for attribution: none has arrived, so the splash waits for it.
        assertEquals("none", outcome(listOf(1, 0, 0, 0, 1), 1))
        // reset clears this flag by reflection before the next test.
        assertTrue(SplashManager.waitingAttribution)
    }
}
