package app.ads.listener

import app.ads.AdTypeCodes
import app.ads.AppContext
import app.ads.adcore.SdkAdCallback
import app.ads.crypto.StringDecoder
import app.ads.AdEventDispatcher
import app.analytics.AdEventType
import app.analytics.AdLogger
import app.analytics.AdPrefs
import app.analytics.ThreadUtils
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
    delegate: SdkAdCallback?
) : AdCallback {

    @JvmField
    val delegate: AdCallback? = delegate

    override fun onAdLoaded() {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        delegate?.onAdLoaded()
    }

    override fun onAdClicked(placement: String?) {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        delegate?.onAdClicked(adState.placement)
    }

    override fun onAdShown(placement: String?) {
        AdLogger.log(tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        delegate?.onAdShown(adState.placement)
        if (StringDecoder.decrypt("", "") == adState.placement) {
            val count = AdPrefs.get().getInt(AdPrefs.TOTAL_SHOW_COUNT_A) + 1
            AdPrefs.get().putInt(count, AdPrefs.TOTAL_SHOW_COUNT_A)
            AdLogger.log(StringDecoder.decrypt("", "") + count)
        } else if (StringDecoder.decrypt("", "") == adState.placement) {
            val count = AdPrefs.get().getInt(AdPrefs.TOTAL_SHOW_COUNT_B) + 1
            AdPrefs.get().putInt(count, AdPrefs.TOTAL_SHOW_COUNT_B)
            AdLogger.log(StringDecoder.decrypt("", "") + count)
        }

        if (StringDecoder.decrypt("", "") == adState.adUnitId || StringDecoder.decrypt("", "") == adState.adUnitId) {
            val application = AppContext.application
            AppContext.resetAdState()
            SplashManager.setBlocked(true)
        }
    }

    override fun onAdPriceUpdated(loader: AdLoader2?, price: Float?) {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", "") + price + StringDecoder.decrypt("", ""))
        adState.price = 0.0
        adState.loader = loader
        delegate?.onAdPriceUpdated(loader, price)
        if (adState.isLoading && !adState.timeout) {
            adState.showAd(adState.placement)
        }
    }

    override fun onAdLoadFailed(code: Int?, message: String?, price: Float?) {
        AdLogger.log(tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", "") + code + StringDecoder.decrypt("", "") + message)

        if (adState.isLoading) {
            when (adState.placement) {
                StringDecoder.decrypt("", "") -> {
                    //横幅展示失败
                    val application = AppContext.application
                    AppContext.sdkCallback()?.onBannerShowFail(message)
                    AppContext.resetAdState()
                }
                StringDecoder.decrypt("", "") -> {
                    //插屏展示失败
                    val application = AppContext.application
                    AppContext.sdkCallback()?.onInterstitialShowFail(message, AdTypeCodes.codeOf(adState.adUnitId))
                    AppContext.resetAdState()
                    AdEventDispatcher.trackTypedEventDefaultTwo(AdEventType.SHOW_FAIL, 0f, 999999, message)
                }
                StringDecoder.decrypt("", "") -> {
                    //激励视频展示失败
                    val application = AppContext.application
                    AppContext.sdkCallback()?.onRewardVideoShowFail(message, AdTypeCodes.codeOf(adState.adUnitId))
                    AppContext.resetAdState()
                    AdEventDispatcher.trackTypedEventDefaultOne(AdEventType.SHOW_FAIL, 0f, 999999, message)
                }
            }
            adState.finishLoading()
        }
        if (StringDecoder.decrypt("", "") != adState.adUnitId) {
            adState.price = adState.price + 1
            val delay = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, adState.price)).toLong())
            AdLogger.log(tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", "") + adState.price + StringDecoder.decrypt("", "") + delay + ' ')
            ThreadUtils.mainHandler.postDelayed({ releaseAd(adState) }, delay)
        }
        adState.cancelTimer()
        delegate?.onAdLoadFailed(code, message)
    }

    override fun onAdDismissed(code: Int?, message: String?, extra: String?) {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", "") + code + StringDecoder.decrypt("", "") + message)
        adState.timer?.cancel()
        adState.loader?.prefetch()
        delegate?.onAdDismissed(extra = adState.placement)

    }

    override fun onAdCompleted(completed: Boolean, placement: String?) {
        AdLogger.log(tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        adState.cancelTimer()
        adState.loader?.prefetch()
        delegate?.onAdCompleted(completed, adState.placement)

        if (StringDecoder.decrypt("", "") == adState.adUnitId || StringDecoder.decrypt("", "") == adState.adUnitId) {
            SplashManager.setBlocked(false)
        }
    }

    override fun onAdFailed(placement: String?) {
        AdLogger.log(AdLogger.tag, tag + ' ' + adState.adUnitId + ' ' + adState.loader?.adUnitId + StringDecoder.decrypt("", ""))
        delegate?.onAdFailed(adState.placement)
    }

    private fun releaseAd(adState: AdSlotController) {
        adState.loader?.prefetch()
    }
}
