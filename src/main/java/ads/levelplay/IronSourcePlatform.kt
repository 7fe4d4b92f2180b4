/*
 * Starts IronSource with the host's app key and returns a new interstitial or banner adapter on
 * each call; the other formats answer null.
 */
package ads.levelplay

import android.app.Activity
import app.ads.AdRetryScheduler
import app.ads.listener.AdLoaderBase
import app.ads.listener.AdPlatform
import com.ironsource.mediationsdk.IronSource

/**
 * The IronSource (LevelPlay) platform: interstitials and banners.
 */
object IronSourcePlatform : AdPlatform() {

    var enabled = false

    /**
     * enabled is set only after IronSource.init returns, and before the retries run, so
     * isSupported is true while they run; an exception from init leaves it false.
     */
    override fun init(activity: Activity, appKey: String) {
        IronSource.init(activity, appKey)
        enabled = true
        AdRetryScheduler.retryFailedLoads()
    }

    override fun isSupported(): Boolean = enabled

    override fun createLoader(): AdLoaderBase? = null

    override fun createBannerLoader(): AdLoaderBase? = BannerAdapter()

    override fun createInterstitialLoader(): AdLoaderBase? = InterstitialAdapter()

    override fun createRewardedLoader(): AdLoaderBase? = null

    override fun createNativeLoader(): AdLoaderBase? = null

    override fun release() {}
}
