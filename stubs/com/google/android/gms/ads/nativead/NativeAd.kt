// Stand-in for Google Mobile Ads' NativeAd: a loaded native ad with empty assets; it reports its impression to the load's AdListener.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

class NativeAd internal constructor(internal val adListener: AdListener?) {

    /**
     * Every asset is null here, unlike a real served ad.
     */
    val headline: String? = null
    val body: String? = null
    val callToAction: String? = null
    val advertiser: String? = null
    val price: String? = null
    val store: String? = null
    val starRating: Double? = null
    val icon: Image? = null
    val mediaContent: MediaContent? = MediaContent()
    val responseInfo: ResponseInfo? = ResponseInfo()
    private var onPaidEventListener: OnPaidEventListener? = null

    /**
     * The listener is stored but never called here.
     */
    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    fun destroy() {
        onPaidEventListener = null
    }

    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
