/*
 * Wraps another AdCallback: each event is logged with the tag and unit ids, forwarded to the
 * optional delegate, and applied to the shared AdSlotController. A load clears the retry count and
 * stores the loader, and it shows the ad at once if a show request is still pending and has not
 * timed out. A load error tells the app callback about a pending show for its placement, ends that
 * request and schedules a reload with exponential backoff. Show errors and closes cancel the timer
 * and preload the next ad, and a close lifts the splash block that a matching show set.
 */
package app.ads.listener

import app.ads.AdTypeCodes
import ads.AdContext as AppContext
import StringLookup.StringDecryptor as StringDecoder
import app.analytics.ThinkingTracker
import app.analytics.AdEventType
import app.analytics.Logger as AdLogger
import app.analytics.AdPrefs
import app.analytics.AppRuntime
import com.example.ad_lib.ad.SplashManager
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * 广告监听器
 *
 */
class LoggingAdListener(
    @JvmField val tag: String,
    @JvmField val adState: AdSlotController,
    delegate: AdCallback?
) : AdCallback {

    /**
     * May be null; every override calls it with ?., so without a delegate only logging and slot
     * handling run.
     */
    @JvmField
    val delegate: AdCallback? = delegate

    override fun reportAdRequest() {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        delegate?.reportAdRequest()
    }

    override fun reportAdClick(placement: String?) {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        // Forwards the slot's placement, not the placement argument, as the other forwarding
        // overrides do.
        delegate?.reportAdClick(adState.placement)
    }

    override fun dispatchAdEvent(placement: String?) {
        AdLogger.log(tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        delegate?.dispatchAdEvent(adState.placement)
        // Compares the placement with two decoded constants; a match adds one to that placement's
        // stored show total, so a stored 4 becomes 5.
        if (StringDecoder.decrypt("", "") == adState.placement) {
            val count = AdPrefs.get().getInt(AdPrefs.TOTAL_SHOW_COUNT_A) + 1
            AdPrefs.get().putInt(count, AdPrefs.TOTAL_SHOW_COUNT_A)
            AdLogger.log(StringDecoder.decrypt("", "") + count)
        } else if (StringDecoder.decrypt("", "") == adState.placement) {
            val count = AdPrefs.get().getInt(AdPrefs.TOTAL_SHOW_COUNT_B) + 1
            AdPrefs.get().putInt(count, AdPrefs.TOTAL_SHOW_COUNT_B)
            AdLogger.log(StringDecoder.decrypt("", "") + count)
        }

        // For either of two decoded unit ids, shows the loading dialog and blocks the splash;
        // reportAdClose lifts the block for the same ids.
        if (StringDecoder.decrypt("", "") == adState.adUnitId || StringDecoder.decrypt("", "") == adState.adUnitId) {
            AppContext.showLoadingDialog()
            SplashManager.setBlocked(true)
        }
    }

    override fun reportAdLoaded(loader: AdLoaderBase?, loadDurationSeconds: Float?) {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", "") + loadDurationSeconds + StringDecoder.decrypt("", ""))
        // Resetting here makes the next failure's backoff start again at 2 seconds.
        adState.retryCount = 0.0
        adState.loader = loader
        delegate?.reportAdLoaded(loader, loadDurationSeconds)
        // Shows only when a show request is waiting and its timer has not expired; otherwise the
        // loader is just kept for a later show.
        if (adState.loading && !adState.timedOut) {
            adState.showAd(adState.placement)
        }
    }

    override fun reportAdError(code: Int?, message: String?, loadDurationSeconds: Float?) {
        AdLogger.log(tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", "") + code + StringDecoder.decrypt("", "") + message)

        // Only a pending show request is reported to the app, and finishLoading ends that request.
        if (adState.loading) {
            when (adState.placement) {
                StringDecoder.decrypt("", "") -> {
                    //横幅展示失败
                    AppContext.callback?.onBannerShowFail(message)
                    AppContext.showLoadingDialog()
                }
                StringDecoder.decrypt("", "") -> {
                    //插屏展示失败
                    AppContext.callback?.onInterstitialShowFail(message, AdTypeCodes.codeOf(adState.adUnitId))
                    AppContext.showLoadingDialog()
                    ThinkingTracker.trackTypedEventDefaultTwo(AdEventType.SHOW_FAIL, 0f, 999999, message)
                }
                StringDecoder.decrypt("", "") -> {
                    //激励视频展示失败
                    AppContext.callback?.onRewardVideoShowFail(message, AdTypeCodes.codeOf(adState.adUnitId))
                    AppContext.showLoadingDialog()
                    ThinkingTracker.trackTypedEventDefaultOne(AdEventType.SHOW_FAIL, 0f, 999999, message)
                }
            }
            adState.finishLoading()
        }
        // One decoded unit id gets no retry; all others back off.
        if (StringDecoder.decrypt("", "") != adState.adUnitId) {
            adState.retryCount = adState.retryCount + 1
            // Delay is 2^min(6, retryCount) seconds: retryCount 1 gives 2000 ms, 3 gives 8000 ms,
            // and 6 or more stays at 64000 ms.
            val delay = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, adState.retryCount)).toLong())
            AdLogger.log(tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", "") + adState.retryCount + StringDecoder.decrypt("", "") + delay + ' ')
            AppRuntime.handler.postDelayed({ releaseAd(adState) }, delay)
        }
        // Cancelled whether or not a retry was scheduled.
        adState.cancelTimer()
        // The delegate gets the code and message but not the load duration.
        delegate?.reportAdError(code, message)
    }

    override fun reportAdShowError(code: Int?, message: String?, extra: String?) {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", "") + code + StringDecoder.decrypt("", "") + message)
        // Stops the timer and preloads a replacement, since this ad could not be shown.
        adState.timer?.cancel()
        adState.loader?.preLoad()
        delegate?.reportAdShowError(adType = adState.placement)

    }

    override fun reportAdClose(completed: Boolean, placement: String?) {
        AdLogger.log(tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        // Cancels the timer before preloading, so a closed ad cannot trigger a timeout.
        adState.cancelTimer()
        adState.loader?.preLoad()
        delegate?.reportAdClose(completed, adState.placement)

        if (StringDecoder.decrypt("", "") == adState.adUnitId || StringDecoder.decrypt("", "") == adState.adUnitId) {
            SplashManager.setBlocked(false)
        }
    }

    override fun reportAdExpose(placement: String?) {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        delegate?.reportAdExpose(adState.placement)
    }

    /**
     * Uses the slot passed in, which is the slot captured when the retry was posted; it only
     * starts a preload and does not show anything.
     */
    private fun releaseAd(adState: AdSlotController) {
        adState.loader?.preLoad()
    }
}
