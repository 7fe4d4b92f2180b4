// Stand-in for Google Mobile Ads' NativeAdView: the layout container of a native ad; setting the ad reports its impression.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var mediaView: MediaView? = null
    var iconView: View? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null
    private var ad: NativeAd? = null

    fun setNativeAd(nativeAd: NativeAd) {
        ad = nativeAd
        // An impression is reported at once, not when the ad is actually seen.
        Handler(Looper.getMainLooper()).post { nativeAd.adListener?.onAdImpression() }
    }
}
