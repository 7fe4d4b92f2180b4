// Stand-in for IronSource's LevelPlayBannerListener: the events of a banner.
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError

interface LevelPlayBannerListener {
    fun onAdLoaded(adInfo: AdInfo?)
    fun onAdLoadFailed(error: IronSourceError?)
    fun onAdClicked(adInfo: AdInfo?)
    fun onAdScreenPresented(adInfo: AdInfo?)
    fun onAdScreenDismissed(adInfo: AdInfo?)
    fun onAdLeftApplication(adInfo: AdInfo?)
}
