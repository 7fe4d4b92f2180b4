package ads.custom

import android.app.Activity
import app.ads.AdRetryScheduler
import app.ads.listener.AdLoaderBase
import app.ads.listener.AdPlatform

object SplashAdStrategy : AdPlatform() {
    var adShown = false
    override fun createLoader(): AdLoaderBase? {
        return null
    }
    override fun createInterstitialLoader(): AdLoaderBase? {
        return null
    }
    override fun createRewardedLoader(): AdLoaderBase? {
        return null
    }
    override fun createNativeLoader(): AdLoaderBase? {
        return null
    }
    override fun createBannerLoader(): AdLoaderBase {
        return WeightedAdProvider()
    }
    override fun showAd(activity: Activity, tag: String) {
        AdConfigLoader.loadConfig()
        adShown = true
        AdRetryScheduler.retryFailedLoads()
    }

    override fun isSupported(): Boolean {
        return adShown
    }

    override fun release() {
    }
}
