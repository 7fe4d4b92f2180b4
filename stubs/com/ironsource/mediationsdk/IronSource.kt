// Stand-in for IronSource's IronSource: loads and shows interstitials and banners, answering on the main thread through the registered listeners.
package com.ironsource.mediationsdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener

object IronSource {

    private var interstitialListener: LevelPlayInterstitialListener? = null
    private var interstitialReady = false
    private var appKey = ""

    /**
     * Only stores the key; unlike IronSource, nothing is initialised, and any non-empty key counts
     * as valid.
     */
    fun init(activity: Activity, appKey: String) {
        this.appKey = appKey
    }

    fun setLevelPlayInterstitialListener(listener: LevelPlayInterstitialListener?) {
        interstitialListener = listener
    }

    // A load gives an ad once init had a non-empty app key, else a load error.
    fun loadInterstitial() {
        Handler(Looper.getMainLooper()).post {
            interstitialReady = appKey.isNotEmpty()
            if (interstitialReady) {
                interstitialListener?.onAdReady(AdInfo())
            } else {
                interstitialListener?.onAdLoadFailed(IronSourceError(1, "No app key"))
            }
        }
    }

    fun isInterstitialReady(): Boolean = interstitialReady

    // Showing reports the ad opened, shown and closed; without a loaded ad, a show error.
    fun showInterstitial() {
        Handler(Looper.getMainLooper()).post {
            val listener = interstitialListener
            if (interstitialReady) {
                interstitialReady = false
                val adInfo = AdInfo()
                listener?.onAdOpened(adInfo)
                listener?.onAdShowSucceeded(adInfo)
                listener?.onAdClosed(adInfo)
            } else {
                listener?.onAdShowFailed(IronSourceError(1, "No interstitial loaded"), null)
            }
        }
    }

    fun createBanner(activity: Activity, size: ISBannerSize): IronSourceBannerLayout =
        IronSourceBannerLayout(activity)

    fun loadBanner(banner: IronSourceBannerLayout?) {
        Handler(Looper.getMainLooper()).post {
            if (appKey.isNotEmpty()) {
                banner?.bannerListener?.onAdLoaded(AdInfo())
            } else {
                banner?.bannerListener?.onAdLoadFailed(IronSourceError(1, "No app key"))
            }
        }
    }

    fun destroyBanner(banner: IronSourceBannerLayout?) {
        // Only drops the listener; unlike IronSource, the banner view itself is not destroyed.
        banner?.bannerListener = null
    }

    /**
     * Both lifecycle calls do nothing here, unlike the real SDK.
     */
    fun onPause(activity: Activity) {}

    fun onResume(activity: Activity) {}
}
