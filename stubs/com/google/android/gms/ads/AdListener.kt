// Stand-in for Google Mobile Ads' AdListener: the events of a native ad load; every event does nothing unless overridden.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
    open fun onAdSwipeGestureClicked() {}
}
