package ads.custom

import android.app.Activity
import app.ads.AdRetryScheduler
import app.ads.listener.AdLoader2
import app.ads.listener.AdPlatform

object SplashAdStrategy : AdPlatform() {
    var adShown = false
    override fun createLoader(): AdLoader2? {
        return null
    }
    override fun createInterstitialLoader(): AdLoader2? {
        return null
    }
    override fun createRewardedLoader(): AdLoader2? {
        return null
    }
    override fun createNativeLoader(): AdLoader2? {
        return null
    }
    override fun createBannerLoader(): AdLoader2 {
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
