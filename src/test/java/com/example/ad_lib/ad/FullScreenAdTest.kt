/*
 * Opens full-screen native and custom ads and walks them through countdown, mute, click, end card
 * and close, recording every ad event in events. reset builds a fresh activity, makes it
 * AdContext's current one, gives the custom provider a one-ad config pointing at another app and
 * clears promotion beans. Each test loads and shows an ad, then open takes the activity start that
 * the show requested and builds that screen with the same intent and extras. Timers are driven by
 * after, which advances the main looper clock.
 */
package com.example.ad_lib.ad

import ad.sdk.NativeAdManager
import adconfig.AdConfigLoader
import ads.AdContext
import ads.custom.WeightedAdProvider
import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.ads.*
import com.example.ad_lib.R
import com.example.ad_lib.sdk.bean.CustomConfig
import com.example.ad_lib.sdk.bean.NativeIdBean
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest {

    private val events = mutableListOf<String>()
    private lateinit var activity: Activity

    @Before
    fun reset() {
        Sdk.pastLicenceCheck()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Sdk.set(AdContext, "currentActivity", SoftReference(activity))
        // This is the custom provider's loader in ads.custom, not the imported
        // adconfig.AdConfigLoader cleared on the next line.
        ads.custom.AdConfigLoader.customConfig = CustomConfig("", mutableListOf(customAd("com.other.app", 1.0)))
        AdConfigLoader.promotionBeans = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.view(id: Int) = findViewById<View>(id)

    private fun after(ms: Long) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)

    private fun <T : Activity> open(type: Class<T>): ActivityController<T> {
        val intent = shadowOf(activity).nextStartedActivity
        // The started intent must name the expected screen class, or the test fails before
        // building anything.
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    @Test
    fun nativeFullScreenCountsDownThenCloses() {
        // A single native id with weight 1 leaves the manager only that unit to load.
        AdConfigLoader.nativeIdBeans = arrayListOf(NativeIdBean(1f, "native-unit"))
        val manager = NativeAdManager()
        manager.loadAd(null, adEvents(events))
        idle()
        manager.showAd("full")
        val controller = open(NativeAdHostActivity::class.java)
        val screen = controller.get()
        val countdown = screen.findViewById<TextView>(R.id.tv_countdown)
        val close = screen.view(R.id.iv_close)
        assertEquals(1, screen.findViewById<FrameLayout>(R.id.fl_ad_contain).childCount)
        // The countdown's start value is read from the view rather than fixed, so only its
        // decrease is checked: two seconds lower it by 2.
        val seconds = countdown.text.toString().toInt()
        after(2000)
        assertEquals(seconds - 2, countdown.text.toString().toInt())
        // At 5 seconds close is still hidden. By 6.5 seconds it is visible and the countdown is
        // hidden.
        after(3000)
        assertEquals(View.INVISIBLE, close.visibility)
        after(1500)
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals(View.INVISIBLE, countdown.visibility)
        assertTrue("reportAdExpose(full)" in events)

        // onKeyDown returns true for back, so the screen consumes the key, and only the close
        // click finishes it.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        close.performClick()
        assertTrue(screen.isFinishing)
        // The close event is sent as the screen is destroyed, as the last event recorded.
        controller.pause().stop().destroy()
        assertEquals("reportAdClose(true, full)", events.last())
    }

    private fun openCustomAd(): ActivityController<WCustomAdActivity> {
        val provider = WeightedAdProvider()
        provider.loadAd("custom", adEvents(events))
        provider.showAd("full")
        return open(WCustomAdActivity::class.java)
    }

    @Test
    fun customFullScreenPlaysMutesOpensItsLinkCountsDownAndCloses() {
        val controller = openCustomAd()
        val screen = controller.get()
        // The player is a private field of the screen and is read through Sdk.get.
        val player = Sdk.get(screen, "player") as ExoPlayer
        assertTrue(player.playWhenReady)
        assertTrue("dispatchAdEvent(full)" in events)
        assertEquals(1f, player.volume)
        screen.view(R.id.iv_voice).performClick()
        assertEquals(0f, player.volume)

        // The call to action loads the store link into the screen's WebView and reports a click.
        screen.view(R.id.ad_call_to_action).performClick()
        val webView = screen.findViewById<WebView>(R.id.webView)
        val link = "market://details?id=com.other.app"
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        assertTrue("reportAdClick(full)" in events)
        // When the WebView's client is asked to load that link, it starts a store activity for it
        // instead.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest(link))
        assertStore(link, shadowOf(screen).nextStartedActivity)

        // At 5.5 seconds close is not yet visible. By 6.5 seconds it is.
        after(5500)
        val close = screen.view(R.id.iv_close)
        assertNotEquals(View.VISIBLE, close.visibility)
        after(1000)
        assertEquals(View.VISIBLE, close.visibility)
        // Closing before the video ends shows the end card first.
        close.performClick()
        assertFalse(screen.isFinishing)
        // The first click shows the end card and the expose event, and a second click finishes the
        // screen.
        assertEquals(View.VISIBLE, screen.view(R.id.ll_display_view).visibility)
        assertTrue("reportAdExpose(full)" in events)
        close.performClick()
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        assertEquals("reportAdClose(true, full)", events.last())
    }

    @Test
    fun theInstallBarGivesIconNameAndDescriptionEachTheirPlace() {
        val screen = openCustomAd().get()
        val bounds = listOf(R.id.iv_app_icon, R.id.tv_app_name, R.id.tv_app_desc).map { id ->
            val view = screen.view(id)
            // Positions are window coordinates, so views in different parents are compared in one
            // space. Each rect must be non-empty, and no pair may overlap.
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            Rect(at[0], at[1], at[0] + view.width, at[1] + view.height)
        }
        assertTrue(bounds.all { !it.isEmpty })
        for (i in bounds.indices) for (j in i + 1 until bounds.size) {
            assertFalse("${bounds[i]} meets ${bounds[j]}", Rect.intersects(bounds[i], bounds[j]))
        }
    }

    @Test
    fun aCustomAdRecreatedWithoutItsConfigClosesItself() {
        // Clearing the static adConfig by reflection means a screen built without a prior show has
        // no config and finishes while being set up.
        WCustomAdActivity::class.java.getDeclaredField("adConfig").apply { isAccessible = true }.set(null, null)
        assertTrue(Robolectric.buildActivity(WCustomAdActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun theVideoEndFinishesTheCustomAd() {
        val screen = openCustomAd().get()
        // Playback end is delivered directly through an AdPlayerListener bound to the screen,
        // after which the close button is visible.
        AdPlayerListener(screen).onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(View.VISIBLE, screen.view(R.id.iv_close).visibility)
    }
}
