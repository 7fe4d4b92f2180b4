/*
 * Loads and shows LevelPlay interstitials, with the instance registering itself as the SDK's
 * interstitial listener when constructed. loadAd drops repeated requests, arms a timeout, sets
 * LOADING and defers the SDK load. The listener callbacks then cancel the timeout, set the state
 * and forward results to the callback. Readiness is read from the SDK, not from a local flag.
 */
package ads.levelplay

import ads.AdContext
import app.ads.listener.AdCallback
import app.ads.listener.AdLoaderBase
import app.ads.listener.AdState
import app.analytics.AppRuntime
import app.analytics.Logger
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import StringLookup.StringDecryptor

class InterstitialAdapter : AdLoaderBase(), LevelPlayInterstitialListener {

    private fun loadInterstitial() {
        IronSource.loadInterstitial()
    }

    init {
        // Registering in init means SDK interstitial events reach this instance without any
        // further setup.
        IronSource.setLevelPlayInterstitialListener(this)
    }

    override fun loadAd(adUnitId: String?, callback: AdCallback?) {
        this.adUnitId = adUnitId
        this.callback = callback

        // As with banners, a ready ad or a load in progress makes this call do nothing.
        if (isReady()) {
            Logger.log(Logger.tag, StringDecryptor.decrypt("", ""))
            return
        }

        if (state == AdState.LOADING) {
            Logger.log(Logger.tag, StringDecryptor.decrypt("", ""))
            return
        }

        scheduleTimeout()
        state = AdState.LOADING
        loadStartTime = System.currentTimeMillis()

        val activity = AdContext.currentActivity.get()

        if (activity == null) {
            // With no activity the load is abandoned: the timeout is cancelled, state returns to
            // IDLE and error code 999999 is reported.
            cancelTimeout()
            state = AdState.IDLE
            callback?.reportAdError(999999, StringDecryptor.decrypt("", ""))
            return
        }


        AppRuntime.runLater {
            loadInterstitial()
        }


        callback?.reportAdRequest()
    }

    override fun showAd(placement: String) {
        // Shows only when the SDK itself reports a loaded interstitial; otherwise it reports a
        // show error with code 999999.
        if (isReady()) {
            IronSource.showInterstitial()
        } else callback?.reportAdShowError(999999, StringDecryptor.decrypt("", ""))
    }

    public override fun preLoad() {
        loadAd(adUnitId, callback)
    }

    public override fun isReady(): Boolean {
        // Asks the SDK directly, so the result can differ from the adapter's own state field.
        val isLoaded = IronSource.isInterstitialReady()

        if (isLoaded) state = AdState.READY

        return isLoaded
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        callback?.reportAdClick(StringDecryptor.decrypt("", ""))
    }


    override fun onAdClosed(adInfo: AdInfo?) {
        cancelTimeout()
        state = AdState.IDLE
        // The exposure is reported before the close. The close is reported with true, while the
        // banner adapter uses false.
        callback?.reportAdExpose(StringDecryptor.decrypt("", ""))
        callback?.reportAdClose(true, StringDecryptor.decrypt("", ""))
    }

    override fun onAdLoadFailed(e: IronSourceError?) {
        cancelTimeout()
        state = AdState.IDLE
        // Unlike the banner path, load failures here also report the elapsed load time.
        callback?.reportAdError(e?.errorCode, e?.errorMessage, millisToSeconds(System.currentTimeMillis() - loadStartTime))
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        cancelTimeout()
    }

    override fun onAdReady(adInfo: AdInfo?) {
        cancelTimeout()

        state = AdState.READY
        callback?.reportAdLoaded(this, millisToSeconds(System.currentTimeMillis() - loadStartTime))
    }

    override fun onAdShowFailed(e: IronSourceError?, adInfo: AdInfo?) {
        cancelTimeout()

        state = AdState.IDLE

        callback?.reportAdShowError(e?.errorCode, e?.errorMessage)
    }

    override fun onAdShowSucceeded(adInfo: AdInfo?) {
        cancelTimeout()
        callback?.dispatchAdEvent(StringDecryptor.decrypt("", ""))
    }
}
