// Stand-in for Google Mobile Ads' AppOpenAd: loads and shows an app open ad, answering on the main thread through the code's callbacks.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

class AppOpenAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null
    val responseInfo: ResponseInfo? = ResponseInfo()
    private var onPaidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    // Showing reports the ad shown, its impression and its dismissal.
    fun show(activity: Activity) {
        // Nothing is displayed, unlike the real AppOpenAd; the three events arrive together, with
        // no user dismissal.
        Handler(Looper.getMainLooper()).post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            fullScreenContentCallback?.onAdImpression()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        // An ad for a non-empty ad unit id, a load error for an empty one.
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: AppOpenAdLoadCallback) {
            // Nothing is requested; only an empty ad unit id makes the load fail.
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isNotEmpty()) {
                    loadCallback.onAdLoaded(AppOpenAd())
                } else {
                    loadCallback.onAdFailedToLoad(LoadAdError(1, "Empty ad unit id"))
                }
            }
        }
    }
}
