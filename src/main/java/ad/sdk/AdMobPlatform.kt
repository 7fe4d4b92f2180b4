/*
 * Runs ads on Google Mobile Ads. init starts MobileAds with the activity's application, marks the
 * platform supported, then retries earlier failed loads, so isSupported stays false until init has
 * run. Each create call returns a new loader.
 */
package ad.sdk

import android.app.Activity
import android.app.Application
import app.ads.AdRetryScheduler
import app.ads.listener.AdLoaderBase
import app.ads.listener.AdPlatform
import app.analytics.AdEventType
import app.analytics.ThinkingTracker
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MobileAds

/**
 * The AdMob platform: app open and native ads on Google Mobile Ads.
 */
object AdMobPlatform : AdPlatform() {

    private var initialized = false

    fun initialize(application: Application) {
        MobileAds.initialize(application)
        initialized = true
    }

    /**
     * Converts micros to currency units before tracking, e.g. 1,500,000 micros becomes 1.5.
     */
    fun trackRevenue(adValue: AdValue) {
        ThinkingTracker.trackTypedEventPlain(AdEventType.SHOW_REVENUE, adValue.valueMicros / 1000000f)
    }

    override fun init(activity: Activity, appKey: String) {
        initialize(activity.application)
        AdRetryScheduler.retryFailedLoads()
    }

    override fun isSupported(): Boolean = initialized

    override fun createLoader(): AdLoaderBase? = AppOpenAdLoader()

    override fun createBannerLoader(): AdLoaderBase? = null

    /**
     * Interstitial, rewarded and native each get a new NativeAdManager; there is no banner loader,
     * so createBannerLoader answers null.
     */
    override fun createInterstitialLoader(): AdLoaderBase? = NativeAdManager()

    override fun createRewardedLoader(): AdLoaderBase? = NativeAdManager()

    override fun createNativeLoader(): AdLoaderBase? = NativeAdManager()

    override fun release() {}
}
