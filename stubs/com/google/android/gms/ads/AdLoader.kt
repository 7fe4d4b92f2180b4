// Stand-in for Google Mobile Ads' AdLoader: loads a native ad and answers on the main thread through the registered listeners.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(
    private val adUnitId: String,
    private val nativeAdListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    // An ad for a non-empty ad unit id, a load error for an empty one.
    fun loadAd(adRequest: AdRequest) {
        // Unlike the real AdLoader, nothing is requested; only an empty ad unit id decides the
        // outcome.
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isNotEmpty()) {
                nativeAdListener?.onNativeAdLoaded(NativeAd(adListener))
                adListener?.onAdLoaded()
            } else {
                adListener?.onAdFailedToLoad(LoadAdError(1, "Empty ad unit id"))
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder {
            nativeAdListener = listener
            return this
        }

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        /**
         * Options are ignored here, unlike the real loader.
         */
        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(adUnitId, nativeAdListener, adListener)
    }
}
