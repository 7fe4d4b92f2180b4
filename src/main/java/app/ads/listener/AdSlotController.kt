/*
 * Runs one ad slot: it picks a platform by the config's business key, builds a loader with
 * fromName(adUnitId), and drives loading and showing under a ten-second timeout. loadAd stores the
 * dispatcher as the callback and reports a missing business or platform as an error. Otherwise it
 * wraps the dispatcher in LoggingAdListener. showAd shows a ready ad, or restarts the timeout and
 * asks for a preload. When the timer expires, it clears loading, sets timedOut and reports a show
 * error.
 */
package app.ads.listener

import android.os.CountDownTimer
import app.ads.AdDisplayManager
import app.ads.AdEventDispatcher
import ads.AdContext
import app.analytics.AppRuntime
import app.analytics.Logger
import StringLookup.StringDecryptor
import com.example.ad_lib.ad.SplashManager
import com.example.ad_lib.sdk.bean.AdConfigBean

class AdSlotController(val adUnitId: String, var placement: String, val config: AdConfigBean?) {

    var loading: Boolean = false
    var loader: AdLoaderBase? = null
    var callback: AdCallback? = null
    var timer: SplashTimeoutTimer? = null
    var timedOut = false
    var retryCount: Double = 0.0

    /**
     * The old timer is cancelled before the new one starts, so each slot has at most one countdown
     * running, and timedOut is reset for it.
     */
    fun startTimeout() {
        timedOut = false
        timer?.cancel()
        timer = SplashTimeoutTimer(this)
        timer?.start()
    }

    fun isAdReady(): Boolean = loader?.isReady() == true

    fun markTimedOut() {
        timedOut = true
    }

    fun scheduleTimeout() {
        AppRuntime.post { startTimeout() }
    }

    fun loadAd(dispatcher: AdEventDispatcher, needShow: Boolean) {
        // loading is true only while a show is waiting on this load.
        loading = needShow
        callback = dispatcher
        val business = config?.business
        // With no business key, the failure is reported as a show error carrying the placement
        // when a show was requested, otherwise as a load error. Both use code 999999.
        if (business == null) {
            if (needShow) {
                dispatcher.reportAdShowError(
                    999999,
                    StringDecryptor.decrypt("", ""), placement
                )
            } else {
                dispatcher.reportAdError(
                    999999,
                    StringDecryptor.decrypt("", "")
                )
            }
            Logger.log(StringDecryptor.decrypt("", ""))
            return
        }
        val position = config?.adPosition
        // A business key with no registered platform is reported the same way, with the key
        // appended to the message.
        val platform = AdDisplayManager.adProviders[business]
        if (platform == null) {
            if (needShow) {
                dispatcher.reportAdShowError(
                    999999,
                    StringDecryptor.decrypt(
                        "", ""
                    ) + business, placement
                )
            } else {
                dispatcher.reportAdError(
                    999999,
                    StringDecryptor.decrypt("", "") + business
                )
            }
            Logger.log(StringDecryptor.decrypt("", "") + business)
            return
        }
        // fromName returns null for an unknown name or the release name, and then loader?.loadAd
        // below does nothing.
        loader = platform.fromName(adUnitId)
        val listener = LoggingAdListener(business, this, dispatcher)
        if (needShow) {
            scheduleTimeout()
        }
        // The loader receives the config's adPosition as its unit id, not adUnitId.
        loader?.loadAd(position!!, listener)
    }


    fun showAd(newPlaceId: String) {

        // The placement is updated first, so the timeout and every callback report the new one.
        placement = newPlaceId
        if (isAdReady()) {
            loading = false
            // The pending timeout is cancelled so that it cannot report a show error after the ad
            // has been shown.
            timer?.cancel()
            loader?.showAd(newPlaceId)
        } else {
            // Whether preLoad actually loads depends on the loader.
            scheduleTimeout()
            loading = true
            loader?.preLoad()
        }
    }

    fun cancelTimer() {
        timer?.cancel()
    }

    fun finishLoading() {
        loading = false
    }

    /**
     * The countdown runs 10,000 ms with ticks every 1,000 ms, and the ticks are ignored.
     */
    class SplashTimeoutTimer(private val slot: AdSlotController) : CountDownTimer(10000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            slot.finishLoading()
            slot.markTimedOut()
            slot.callback?.reportAdShowError(
                999999,
                StringDecryptor.decrypt("", ""), slot.placement
            )
            AdContext.showLoadingDialog()
            // For one specific decrypted placement, a timeout also requests a splash.
            if (slot.placement == StringDecryptor.decrypt("", "")) {
                SplashManager.requestSplash(
                    true,
                    StringDecryptor.decrypt("", "")
                )
            }
        }
    }
}
