/*
 * Offers only a banner loader, a new WeightedAdProvider per call; every other format answers null,
 * and isSupported follows the initialized flag.
 */
package ads.custom

import android.app.Activity
import app.ads.AdRetryScheduler
import app.ads.listener.AdLoaderBase
import app.ads.listener.AdPlatform

object CustomAdPlatform : AdPlatform() {
    var initialized = false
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
    /**
     * The config loads before initialized is set, and retries run last, when isSupported already
     * answers true.
     */
    override fun init(activity: Activity, appKey: String) {
        AdConfigLoader.loadConfig()
        initialized = true
        AdRetryScheduler.retryFailedLoads()
    }

    override fun isSupported(): Boolean {
        return initialized
    }

    override fun release() {
    }
}
