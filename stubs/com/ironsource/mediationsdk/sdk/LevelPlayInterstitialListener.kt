// Stand-in for IronSource's LevelPlayInterstitialListener: the events of loading and showing an interstitial.
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError

interface LevelPlayInterstitialListener {
    fun onAdReady(adInfo: AdInfo?)
    fun onAdLoadFailed(e: IronSourceError?)
    fun onAdOpened(adInfo: AdInfo?)
    fun onAdShowSucceeded(adInfo: AdInfo?)
    fun onAdShowFailed(e: IronSourceError?, adInfo: AdInfo?)
    fun onAdClicked(adInfo: AdInfo?)
    fun onAdClosed(adInfo: AdInfo?)
}
