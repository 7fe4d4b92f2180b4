package ads.custom

import android.app.Activity
import app.ads.AppContext
import app.analytics.Logger
import app.ads.listener.AdCallback
import app.ads.listener.AdInfo2
import app.network.NetworkMonitor
import app.promotion.PromotionStore
import app.strings.StringLookup
import com.example.ad_lib.ad.WCustomAdActivity
import com.example.ad_lib.sdk.bean.CustomAdConfig
import java.util.Random

class WeightedAdProvider : AdInfo2() {
    var currentAd: CustomAdConfig? = null
    override fun loadAd(unitId: String?, cb: AdCallback?) {
        adUnitId = unitId
        callback = cb
        loadStartTime = System.currentTimeMillis()
        callback?.onLoadStarted()
        //自定广告请求
        val customAds = AdConfigLoader.getCustomAds()
        val promotionBeans = PromotionStore.getPromotionBeans()
        if (customAds == null || customAds.isEmpty()) {
            callback?.onAdFailed(999999, StringLookup.decode("", ""),
                millisToSeconds(System.currentTimeMillis() - loadStartTime))
            return
        }
        //加权重
        val weightAdConfigs: MutableList<CustomAdConfig> = ArrayList()
        var totalWeight = 0.0 // 使用double以匹配权重类型
        var minMax = 0.0
        for (ad in customAds) {
            if (promotionBeans.isNullOrEmpty()) {
                ad.setMinRam(minMax)
                minMax += ad.getWeight()
                ad.setMaxRam(minMax)
                weightAdConfigs.add(ad)
            } else {
                for (promotionBean in promotionBeans) {
                    if (promotionBean.getPackName() == ad.getPackName()) {
                        ad.setWeight(promotionBean.getWeight())
                        ad.setMinRam(minMax)
                        minMax += ad.getWeight()
                        ad.setMaxRam(minMax)
                        weightAdConfigs.add(ad)
                    }
                }
            }
        }
        if (weightAdConfigs.isEmpty()) {
            weightAdConfigs.addAll(customAds)
        }
        for (weightAdConfig in weightAdConfigs) {
            totalWeight += weightAdConfig.getWeight() // 累加所有广告的权重
        }
        Logger.log(StringLookup.decode("", "") + totalWeight)
        val randomValue = Random().nextInt(totalWeight.toInt()) // 生成一个随机数
        Logger.log(StringLookup.decode("", "") + randomValue)
        // 根据随机数选择广告
        for (ad in weightAdConfigs) {
            if (randomValue >= ad.getMinRam() && randomValue < ad.getMaxRam()) {
                currentAd = ad
                Logger.log(StringLookup.decode("", "") + currentAd)
                callback?.onAdLoaded(this, millisToSeconds(System.currentTimeMillis() - loadStartTime))
                break
            }
        }
    }

    override fun showAd(tag: String) {
        if (!NetworkMonitor.isNetworkAvailable()) {
            prefetch()
        }
        val activity = AppContext.activityRef().get() as Activity?
        if (activity != null && isReady()) {
            WCustomAdActivity.start(activity, tag, this, currentAd!!)
        } else {
            callback?.onAdFailed(999999, StringLookup.decode("", ""))
        }
    }

    override fun isReady(): Boolean {
        return currentAd != null
    }

    override fun prefetch() {
        loadAd(adUnitId, callback)
    }
}
