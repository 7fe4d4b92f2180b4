/*
 * Loads one Google Mobile Ads native ad at a time and keeps it in a field. It then hands this
 * manager to either an in-app card or a hosting activity for display. loadAd picks an ad unit from
 * the configured native list in rotation and builds an AdLoader against the current activity. Each
 * delivered ad replaces the previous one, which is destroyed first. The showing flag and the
 * nativeAd field together decide readiness, so showAd, isReady and loadAd all depend on them.
 * Loader events go to the stored AdCallback, and paid events go to ThinkingTracker, AdMobPlatform
 * and Adjust.
 */
package ad.sdk

import adconfig.AdConfigLoader
import app.ads.AdDisplayManager
import app.ads.AdTypeCodes
import ads.AdContext as AppContext
import app.ads.AdCardManager
import app.ads.listener.AdCallback
import app.ads.listener.AdState
import app.ads.listener.AdLoaderBase
import app.analytics.AdPrefs
import app.analytics.AppRuntime
import app.analytics.Logger
import app.analytics.ThinkingTracker
import StringLookup.StringDecryptor
import android.app.Activity
import android.text.TextUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.example.ad_lib.ad.NativeAdHostActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * 原生广告管理器类，负责广告的加载和管理
 */
class NativeAdManager : AdLoaderBase() {
    /**
     * The cached ad. It is replaced on each successful load and cleared on close, load failure,
     * clearNativeAd or destroyAd.
     */
    private var nativeAd: NativeAd? = null
    /**
     * True while the cached ad is displayed through the card path, which blocks both a reload and
     * isReady.
     */
    private var showing = false
    /**
     * Placement from the last showAd call, read later by the click handler.
     */
    private var placementId = StringDecryptor.decrypt("", "")

    /**
     * Releases the ad's resources and resets both fields, so the next loadAd is not stopped by the
     * showing or cached-ad guards.
     */
    fun destroyAd() {
        nativeAd?.destroy()
        showing = false
        nativeAd = null
    }

    /**
     * Needs a live activity and a ready ad. Otherwise the callback, if set, gets a show error and
     * nothing is displayed.
     */
    override fun showAd(placementId: String) {
        this.placementId = placementId
        val activity = AppContext.currentActivity.get()
        if (activity != null && isReady()) {
            // One specific placement is shown as a card and marks the ad as showing. Every other
            // placement opens the host activity and leaves showing false, so isReady stays true
            // there.
            if (StringDecryptor.decrypt("", "") == placementId) {
                showing = true
                AdCardManager.showNativeCard(activity, this)
            } else {
                showing = false
                NativeAdHostActivity.launch(activity, this, placementId)
            }
        } else {
            val callback = this.callback
            if (callback != null) {
                callback.reportAdShowError(999999, StringDecryptor.decrypt("", ""))
            }
        }
    }

    /**
     * Reuses the unit id and callback stored by the previous loadAd call.
     */
    override fun preLoad() {
        loadAd(adUnitId, callback)
    }

    /**
     * Ready means an ad is cached and not currently shown on the card. As a side effect, a ready
     * manager has its state forced to LOADED.
     */
    override fun isReady(): Boolean {
        val result = nativeAd != null && !showing
        if (result) {
            state = AdState.LOADED
        }
        return result
    }

    fun getNativeAd(): NativeAd? = nativeAd

    /**
     * Drops the reference without calling destroy, unlike destroyAd.
     */
    fun clearNativeAd() {
        nativeAd = null
    }

    /**
     * The passed adUnitId is kept only when a guard below returns early. Past the guards it is
     * replaced by an id taken from the config rotation.
     */
    override fun loadAd(adUnitId: String?, callback: AdCallback?) {
        this.adUnitId = adUnitId
        this.callback = callback

        // 检查是否已经在加载中
        if (showing) {
            Logger.log(StringDecryptor.decrypt("", ""))
            return
        }
        // A cached, unshown ad or a load already in flight ends the call without a new request.
        if (isReady()) {
            Logger.log(StringDecryptor.decrypt("", ""))
            return
        }
        if (state == AdState.LOADING) {
            Logger.log(StringDecryptor.decrypt("", ""))
            return
        }

        // Resets the state before the request is built, so every later early return leaves it
        // IDLE.
        state = AdState.IDLE

        //id获取
        var nativeId = ""
        val nativeIds =
            AdConfigLoader.getNativeBeans()
        if (nativeIds == null || nativeIds.isEmpty()) {
            Logger.log(StringDecryptor.decrypt("", ""))
            return
        }
        // Round-robin over the configured ids using a persisted counter. For example, counter 7
        // with 3 ids selects index 1 and stores 8 for the next call.
        var counter = AdPrefs.getInstance().getInt(StringDecryptor.decrypt("", ""))
        val index = counter % nativeIds.size
        AdPrefs.getInstance().putInt(counter + 1, StringDecryptor.decrypt("", ""))
        nativeId = nativeIds[index].nativeId
        this.adUnitId = nativeId

        // Stops when the chosen config entry carries a blank id.
        if (TextUtils.isEmpty(this.adUnitId)) {
            Logger.log(StringDecryptor.decrypt("", ""))
            return
        }

        val activity: Activity? = AppContext.currentActivity.get()
        // Timing starts here for both the success and failure reports. Without a usable activity,
        // the call ends silently with state IDLE.
        loadStartTime = System.currentTimeMillis()
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            if (!this.adUnitId.isNullOrEmpty()) {
                // The unit id is trimmed of surrounding whitespace before the request.
                val builder = AdLoader.Builder(activity, this.adUnitId!!.trim())

                builder.forNativeAd { ad: NativeAd ->
                    val adSourceName = ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName
                    Logger.log(StringDecryptor.decrypt("", "") + adSourceName)

                    // Destroys any ad still held, so only one native ad stays alive.
                    if (nativeAd != null) {
                        nativeAd!!.destroy()
                    }
                    nativeAd = ad
                    state = AdState.LOADED
                    nativeAd!!.setOnPaidEventListener { adValue: AdValue ->
                        val sourceName = adSourceName ?: StringDecryptor.decrypt("", "")
                        // The value in micros is divided by a million and multiplied by 1000, so
                        // 2500 micros is reported as 2.5.
                        ThinkingTracker.trackNumericWithName(
                            adValue.valueMicros.toDouble() / 1000000 * 1000,
                            5,
                            sourceName,
                            StringDecryptor.decrypt("", "")
                        )
                        AdMobPlatform.trackRevenue(adValue)
                        val adapterInfo = nativeAd?.responseInfo?.loadedAdapterResponseInfo
                        // 发送 Adjust 收入事件
                        val adRevenue =
                            AdjustAdRevenue(StringDecryptor.decrypt("", ""))
                        // Adjust receives the plain currency amount, so 2500 micros becomes 0.0025
                        // in the ad's currency code.
                        adRevenue.setRevenue(
                            adValue.valueMicros.toDouble() / 1000000,
                            adValue.currencyCode
                        )
                        adRevenue.setAdRevenueNetwork(
                            adapterInfo?.adSourceName ?: StringDecryptor.decrypt("", "")
                        )
                        Adjust.trackAdRevenue(adRevenue)
                    }
                }

                // Video creatives begin muted.
                val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
                val adOptions =
                    NativeAdOptions.Builder().setVideoOptions(videoOptions)
                        .setAdChoicesPlacement(4)
                        .build()
                builder.withNativeAdOptions(adOptions)

                val adLoader: AdLoader = builder.withAdListener(object : AdListener() {

                    // On failure, the cached reference is cleared and the callback captured by
                    // this loadAd call gets the error code, message and elapsed seconds.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        clearNativeAd()
                        state = AdState.FAILED
                        if (callback != null) {
                            callback.reportAdError(
                                loadAdError.code,
                                loadAdError.message,
                                millisToSeconds(System.currentTimeMillis() - loadStartTime)
                            )
                        }
                    }

                    // Impressions are forwarded to the callback as an ad event.
                    override fun onAdImpression() {
                        super.onAdImpression()
                        if (callback != null) {
                            callback.dispatchAdEvent()
                        }
                    }

                    override fun onAdOpened() {
                        super.onAdOpened()
                    }

                    // Closing only drops the reference; the ad itself is not destroyed here.
                    override fun onAdClosed() {
                        super.onAdClosed()
                        clearNativeAd()
                    }

                    override fun onAdSwipeGestureClicked() {
                        super.onAdSwipeGestureClicked()
                        Logger.log(StringDecryptor.decrypt("", ""))
                    }

                    // Clicks are reported with the placement stored by the latest showAd.
                    override fun onAdClicked() {
                        super.onAdClicked()
                        if (callback != null) {
                            callback.reportAdClick(placementId)
                        }
                        if (StringDecryptor.decrypt("", "") == placementId) {
                            ThinkingTracker.trackEventByCategory(
                                AdTypeCodes.codeOf(placementId)
                            )
                            // After a 2000 ms delay, the card rules are read at that moment rather
                            // than at click time. When the rule allows it, the card is hidden and
                            // a deferred banner is shown again while the display manager still
                            // reports showing.
                            AppRuntime.handler.postDelayed({
                                val switches = AdConfigLoader.getCardRules()
                                // The fifth switch enables dismissing the pop-up and retrying after a click
                                if (switches != null && switches.size >= 5 && switches[4] == 1) {
                                    AdCardManager.hideCard()
                                    if (AdDisplayManager.deferred && AdDisplayManager.showing) {
                                        AdDisplayManager.showBanner(AdDisplayManager.showType)
                                    }
                                }
                            }, 2000L)
                        }
                    }

                    // Reports success with this manager and the seconds since loadStartTime, and
                    // marks the state LOADED again.
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        state = AdState.LOADED
                        if (callback != null) {
                            callback.reportAdLoaded(
                                this@NativeAdManager,
                                millisToSeconds(System.currentTimeMillis() - loadStartTime)
                            )
                        }
                    }
                })
                    .build()
                // The request event is reported right after the request is issued, before any load
                // result arrives.
                adLoader.loadAd(AdRequest.Builder().build())
                if (callback != null) {
                    callback.reportAdRequest()
                }
            }
        }
    }
}
