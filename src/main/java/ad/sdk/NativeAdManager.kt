package ad.sdk

import adconfig.AdConfigLoader
import app.ads.AdDisplayManager
import app.ads.AdTypeCodes
import app.ads.AppContext
import app.ads.NativeAdPop
import app.ads.listener.AdCallback
import app.ads.listener.AdState
import app.ads.listener.BaseAdProvider
import app.analytics.AdInfo2
import app.analytics.AppRuntime
import app.analytics.Logger
import app.analytics.ThinkingTracker
import android.app.Activity
import android.app.Application
import android.text.TextUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.example.ad_lib.ad.NativeAdHostActivity
import com.example.ad_lib.sdk.bean.NativeIdBean
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * 原生广告管理器类，负责广告的加载和管理
 */
class NativeAdManager : BaseAdProvider() {
    private var nativeAd: NativeAd? = null
    private var showing = false
    private var placementId = OooO00o.OooO00o_2.OooO00o("", "")

    fun destroyAd() {
        nativeAd?.destroy()
        showing = false
        nativeAd = null
    }

    override fun showAd(placementId: String) {
        this.placementId = placementId
        val application = AppContext.application
        val activity = AppContext.currentActivityRef().get()
        if (activity != null && isAdReady()) {
            if (OooO00o.OooO00o_2.OooO00o("", "") == placementId) {
                showing = true
                NativeAdPop.instance.showInterstitialAd(activity, this)
            } else {
                showing = false
                NativeAdHostActivity.start(activity, this, placementId)
            }
        } else {
            val callback = getCallback()
            if (callback != null) {
                callback.onError(999999, OooO00o.OooO00o_2.OooO00o("", ""))
            }
        }
    }

    override fun preload() {
        loadAd(getAdUnitId(), getCallback())
    }

    override fun isAdReady(): Boolean {
        val result = nativeAd != null && !showing
        if (result) {
            setState(AdState.LOADED)
        }
        return result
    }

    fun getNativeAd(): NativeAd? = nativeAd

    fun clearNativeAd() {
        nativeAd = null
    }

    override fun loadAd(adUnitId: String?, callback: AdCallback?) {
        setAdUnitId(adUnitId)
        setCallback(callback)

        // 检查是否已经在加载中
        if (showing) {
            Logger.log(OooO00o.OooO00o_2.OooO00o("", ""))
            return
        }
        if (isAdReady()) {
            Logger.log(OooO00o.OooO00o_2.OooO00o("", ""))
            return
        }
        if (getState() == AdState.LOADING) {
            Logger.log(OooO00o.OooO00o_2.OooO00o("", ""))
            return
        }

        resetState()

        //id获取
        var nativeId = ""
        val json = AdConfigLoader.getConfigJson()
        val nativeIds =
            AdConfigLoader.getNativeBeans()
        if (nativeIds == null || nativeIds.isEmpty()) {
            Logger.log(OooO00o.OooO00o_2.OooO00o("", ""))
            return
        }
        var counter = AdInfo2.getInstance().getCounter(OooO00o.OooO00o_2.OooO00o("", ""))
        val index = counter % nativeIds.size
        AdInfo2.getInstance().setCounter(counter + 1, OooO00o.OooO00o_2.OooO00o("", ""))
        nativeId = (nativeIds[index] as NativeIdBean).getNativeId()
        setAdUnitId(nativeId)

        if (TextUtils.isEmpty(getAdUnitId())) {
            Logger.log(OooO00o.OooO00o_2.OooO00o("", ""))
            return
        }

        val application: Application? = AppContext.application
        val activity: Activity? = AppContext.currentActivityRef().get()
        setLoadStartTime(System.currentTimeMillis())
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            if (!getAdUnitId().isNullOrEmpty()) {
                val builder = AdLoader.Builder(activity, getAdUnitId()!!.trim())

                builder.forNativeAd { ad: NativeAd ->
                    val adSourceName = ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName
                    Logger.log(OooO00o.OooO00o_2.OooO00o("", "") + adSourceName)

                    if (nativeAd != null) {
                        nativeAd!!.destroy()
                    }
                    nativeAd = ad
                    setState(AdState.LOADED)
                    nativeAd!!.setOnPaidEventListener { adValue: AdValue ->
                        val sourceName = adSourceName ?: OooO00o.OooO00o_2.OooO00o("", "")
                        ThinkingTracker.trackNumericWithName(
                            adValue.valueMicros.toDouble() / 1000000 * 1000,
                            5,
                            sourceName,
                            OooO00o.OooO00o_2.OooO00o("", "")
                        )
                        AdSdkManager.instance.trackRevenue(adValue)
                        val adapterInfo = nativeAd?.responseInfo?.loadedAdapterResponseInfo
                        // 发送 Adjust 收入事件
                        val adRevenue =
                            AdjustAdRevenue(OooO00o.OooO00o_2.OooO00o("", ""))
                        adRevenue.setRevenue(
                            adValue.valueMicros.toDouble() / 1000000,
                            adValue.currencyCode
                        )
                        adRevenue.setAdRevenueNetwork(
                            adapterInfo?.adSourceName ?: OooO00o.OooO00o_2.OooO00o("", "")
                        )
                        Adjust.trackAdRevenue(adRevenue)
                    }
                }

                val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
                val adOptions =
                    NativeAdOptions.Builder().setVideoOptions(videoOptions)
                        .setAdChoicesPlacement(4)
                        .build()
                builder.withNativeAdOptions(adOptions)

                val adLoader: AdLoader = builder.withAdListener(object : AdListener() {

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        clearNativeAd()
                        setState(AdState.FAILED)
                        if (callback != null) {
                            callback.onError(
                                loadAdError.code,
                                loadAdError.message,
                                millisToSeconds(System.currentTimeMillis() - getLoadStartTime())
                            )
                        }
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        if (callback != null) {
                            AdCallback.AdListenerHelper.notifyImpression(callback)
                        }
                    }

                    override fun onAdOpened() {
                        super.onAdOpened()
                    }

                    override fun onAdClosed() {
                        super.onAdClosed()
                        clearNativeAd()
                    }

                    override fun onAdSwipeGestureClicked() {
                        super.onAdSwipeGestureClicked()
                        Logger.log(OooO00o.OooO00o_2.OooO00o("", ""))
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        if (callback != null) {
                            callback.onClick(placementId)
                        }
                        if (OooO00o.OooO00o_2.OooO00o("", "") == placementId) {
                            ThinkingTracker.trackEventByCategory(
                                AdTypeCodes.codeOf(placementId)
                            )
                            AppRuntime.getHandler().postDelayed({
                                val json = AdConfigLoader.getConfigJson()
                                val switches = AdConfigLoader.getAdSwitches()
                                // The fifth switch enables dismissing the pop-up and retrying after a click
                                if (switches != null && switches.size >= 5 && (switches[4] as Number).toInt() == 1) {
                                    val adMap = AdDisplayManager.instance.adMap
                                    NativeAdPop.instance.dismiss()
                                    if (AdDisplayManager.instance.retryEnabled && AdDisplayManager.instance.retryPending) {
                                        AdDisplayManager.instance.pollRetry(AdDisplayManager.instance.retryTarget)
                                    }
                                }
                            }, 2000L)
                        }
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        setState(AdState.LOADED)
                        if (callback != null) {
                            callback.onLoaded(
                                this@NativeAdManager,
                                millisToSeconds(System.currentTimeMillis() - getLoadStartTime())
                            )
                        }
                    }
                })
                    .build()
                adLoader.loadAd(AdRequest.Builder().build())
                if (callback != null) {
                    callback.notifyLoading()
                }
            }
        }
    }
}
