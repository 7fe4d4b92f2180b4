/*
 * Loads and shows one AdMob app-open ad through the AdLoaderBase contract and reports each stage
 * to an AdCallback. loadAd checks the unit id and stores the start time, unit id and callback in
 * inherited fields. It then starts the asynchronous load and reports the request at once. The load
 * callback keeps the ad, attaches the paid-event listener and stamps loadTime. showAd acts only
 * when an activity exists and isReady holds. Paid events go to the analytics tracker, to
 * AdMobPlatform and to Adjust.
 */
package ad.sdk

import android.text.TextUtils
import ads.AdContext as AppContext
import app.ads.listener.AdCallback
import app.ads.listener.AdLoaderBase
import app.analytics.AdEventType
import app.analytics.ThinkingTracker
import StringLookup.StringDecryptor
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

class AppOpenAdLoader : AdLoaderBase() {

    private var appOpenAd: AppOpenAd? = null
    private var loadTime: Long = 0


    override fun loadAd(unitId: String?, callBack: AdCallback?) {
        // A null or empty unit id is reported as an error with code 999999 and returns before any
        // field is changed or a request is made.
        if (TextUtils.isEmpty(unitId)) {
            callBack?.reportAdError()
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null, 999999,
                StringDecryptor.decrypt("", "")
            )
            return
        }

        // These inherited fields are set before the load, so the load callbacks can compute
        // elapsed time and showAd's callback can use the stored callback.
        this.loadStartTime = System.currentTimeMillis()
        this.adUnitId = unitId
        this.callback = callBack

        val adRequest = AdRequest.Builder().build()

        AppOpenAd.load(
            AppContext.application, unitId!!, adRequest,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    // The revenue listener is attached as soon as the ad arrives, so paid events
                    // from any later show are tracked.
                    appOpenAd?.setOnPaidEventListener { onPaidEvent(this@AppOpenAdLoader, it) }
                    loadTime = Date().time
                    // Elapsed time comes from loadStartTime: a start at 1,000 ms and completion at
                    // 3,500 ms passes 2,500 to millisToSeconds.
                    callBack?.reportAdLoaded(
                        this@AppOpenAdLoader,
                        millisToSeconds(System.currentTimeMillis() - loadStartTime)
                    )
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    callBack?.reportAdError(
                        error.code,
                        error.message,
                        millisToSeconds(System.currentTimeMillis() - loadStartTime)
                    )
                }
            },
        )

        // This runs right after the load is started, not when it completes.
        callBack?.reportAdRequest()
    }

    override fun showAd(placement: String) {
        val activity = AppContext.currentActivity.get()
        // If there is no current activity or the ad is missing or stale, nothing is shown and no
        // callback fires.
        if (activity != null && isReady()) {
            appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Clearing the ad makes isReady false, so a dismissed or failed ad is never
                    // shown twice and a new loadAd is required.
                    appOpenAd = null
                    callback?.reportAdClose(true, placement)
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    appOpenAd = null
                    callback?.reportAdShowError(error.code, error.message, placement)
                }

                override fun onAdShowedFullScreenContent() {}

                override fun onAdClicked() {
                    callback?.reportAdClick(placement)
                }

                override fun onAdImpression() {
                    callback?.dispatchAdEvent(placement)
                }
            }

            appOpenAd?.show(activity)
        }
    }

    // A loaded app open ad is only shown within four hours of loading
    override fun isReady(): Boolean {
        // Four hours is 14,400,000 ms: an ad loaded at t stops being ready at t + 14,400,000.
        return appOpenAd != null && (Date().time - loadTime) < (4 * 60 * 60 * 1000)
    }

    /**
     * A preLoad call, such as AdSlotController.showAd makes when the ad is not ready, starts no
     * load here.
     */
    override fun preLoad() {}

    private fun onPaidEvent(eventLoader: AppOpenAdLoader, adValue: AdValue) {
        // valueMicros is divided by 1,000,000 and multiplied by 1000, so 2,500 micros are sent as
        // 2.5.
        ThinkingTracker.trackNumericWithName(
            1000 * (adValue.valueMicros / 1000000.0), 4, StringDecryptor.decrypt(
                "", ""
            ), StringDecryptor.decrypt(
                "", ""
            )
        )

        AdMobPlatform.trackRevenue(adValue)

        // This reads the currently stored ad, which is null after a dismiss or show failure, and
        // then the fallback network name below is used.
        val adRespStr = eventLoader.appOpenAd?.responseInfo?.loadedAdapterResponseInfo

        val revenue =
            AdjustAdRevenue(StringDecryptor.decrypt("", ""))
        revenue.setRevenue(adValue.valueMicros / 1000000.0, adValue.currencyCode)
        // The adapter's adSourceName is used when present, otherwise a fixed decrypted name.
        revenue.setAdRevenueNetwork(adRespStr?.adSourceName ?: StringDecryptor.decrypt(
            "", ""
        ))
        Adjust.trackAdRevenue(revenue)
    }
}
