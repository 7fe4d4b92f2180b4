package ads.levelplay

import android.app.Activity
import app.ads.AdRetryScheduler
import app.ads.listener.AdLoader2
import app.ads.listener.AdPlatform
import com.ironsource.mediationsdk.IronSource

/**
 * The IronSource (LevelPlay) platform: interstitials and banners.
 */
object ThirdPartyAdPlatform : AdPlatform() {

    var enabled = false

    override fun showAd(activity: Activity, unitId: String) {
        IronSource.init(activity, unitId)
        enabled = true
        AdRetryScheduler.retryFailedLoads()
    }

    override fun isSupported(): Boolean = enabled

    override fun createLoader(): AdLoader2? = null

    override fun createBannerLoader(): AdLoader2? = BannerAdapter()

    override fun createInterstitialLoader(): AdLoader2? = InterstitialAdapter()

    override fun createRewardedLoader(): AdLoader2? = null

    override fun createNativeLoader(): AdLoader2? = null

    override fun release() {}
}
