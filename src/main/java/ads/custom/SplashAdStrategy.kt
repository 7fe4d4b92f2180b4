package ads.custom

import android.app.Activity
import app.ads.AdRetryScheduler
import app.ads.listener.AdInfo2
import app.ads.listener.AdPlatform

object SplashAdStrategy : AdPlatform() {
    var adShown = false
    override fun createLoader(): AdInfo2? {
        return null
    }
    override fun createInterstitialLoader(): AdInfo2? {
        return null
    }
    override fun createRewardedLoader(): AdInfo2? {
        return null
    }
    override fun createNativeLoader(): AdInfo2? {
        return null
    }
    override fun createBannerLoader(): AdInfo2 {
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
