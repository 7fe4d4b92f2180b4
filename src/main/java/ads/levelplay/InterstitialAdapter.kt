package ads.levelplay

import app.ads.AppContext
import app.ads.listener.AdCallback
import app.ads.listener.AdLoaderBase
import app.ads.listener.AdState
import app.ads.listener.millisToSeconds
import app.analytics.AppRuntime
import app.analytics.Logger
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import stringlookup.StringDecryptor

class InterstitialAdapter : AdLoaderBase(), LevelPlayInterstitialListener {

    private fun loadInterstitial() {
        IronSource.loadInterstitial()
    }

    init {
        IronSource.setLevelPlayInterstitialListener(this)
    }

    override fun load(adUnitId: String?, callback: AdCallback?) {
        this.adUnitId = adUnitId
        this.callback = callback

        if (isReady()) {
            Logger.log(Logger.TAG, StringDecryptor.decrypt("", ""))
            return
        }

        if (state == AdState.LOADING) {
            Logger.log(Logger.TAG, StringDecryptor.decrypt("", ""))
            return
        }

        scheduleTimeout()
        state = AdState.LOADING
        loadStartTime = System.currentTimeMillis()

        val activity = AppContext.activityRef.get()

        if (activity == null) {
            cancelTimeout()
            callback?.onLoadFailed(999999, StringDecryptor.decrypt("", ""))
            return
        }


        AppRuntime.runLater {
            loadInterstitial()
        }


        callback?.onLoadStarted()
    }

    override fun show(placement: String) {
        if (isReady()) {
            IronSource.showInterstitial()
        } else callback?.onShowFailed(999999, StringDecryptor.decrypt("", ""))
    }

    public override fun retryLoad() {
        load(adUnitId, callback)
    }

    public override fun isReady(): Boolean {
        val isLoaded = IronSource.isInterstitialReady()

        if (isLoaded) state = AdState.READY

        return isLoaded
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        callback?.onClicked(StringDecryptor.decrypt("", ""))
    }


    override fun onAdClosed(adInfo: AdInfo?) {
        cancelTimeout()
        state = AdState.IDLE
        callback?.onDismissed(StringDecryptor.decrypt("", ""))
        callback?.onClosed(true, StringDecryptor.decrypt("", ""))
    }

    override fun onAdLoadFailed(e: IronSourceError?) {
        cancelTimeout()
        state = AdState.IDLE
        callback?.onLoadFailed(e?.errorCode, e?.errorMessage, millisToSeconds(System.currentTimeMillis() - loadStartTime))
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        cancelTimeout()
    }

    override fun onAdReady(adInfo: AdInfo?) {
        cancelTimeout()

        state = AdState.READY
        callback?.onLoaded(this, millisToSeconds(System.currentTimeMillis() - loadStartTime))
    }

    override fun onAdShowFailed(e: IronSourceError?, adInfo: AdInfo?) {
        cancelTimeout()

        state = AdState.IDLE

        callback?.onShowFailed(e?.errorCode, e?.errorMessage)
    }

    override fun onAdShowSucceeded(adInfo: AdInfo?) {
        cancelTimeout()
        callback?.onScreenPresented(StringDecryptor.decrypt("", ""))
    }
}
