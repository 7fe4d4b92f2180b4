/*
 * Picks one custom ad at random by weight from the list AdConfigLoader supplies, and launches it
 * in an activity on show. loadAd reports the request, narrows the candidates and their weights to
 * ads with matching promotion entries from PromotionStore when there are any, lays the weights out
 * as consecutive ranges, then keeps the ad whose range holds a random draw in currentAd. showAd
 * and isReady both depend on that stored choice.
 */
package ads.custom

import ads.AdContext
import app.analytics.Logger
import app.ads.listener.AdCallback
import app.ads.listener.AdLoaderBase
import app.network.NetworkMonitor
import adconfig.AdConfigLoader as PromotionStore
import StringLookup.StringDecryptor as StringLookup
import com.example.ad_lib.ad.WCustomAdActivity
import com.example.ad_lib.sdk.bean.CustomAdConfig
import java.util.Random

class WeightedAdProvider : AdLoaderBase() {
    var currentAd: CustomAdConfig? = null
    override fun loadAd(unitId: String?, cb: AdCallback?) {
        adUnitId = unitId
        callback = cb
        loadStartTime = System.currentTimeMillis()
        callback?.reportAdRequest()
        //自定广告请求
        val customAds = AdConfigLoader.getCustomAds()
        val promotionBeans = PromotionStore.getPromotionBeans()
        if (customAds == null || customAds.isEmpty()) {
            callback?.reportAdError(999999, StringLookup.decode("", ""),
                millisToSeconds(System.currentTimeMillis() - loadStartTime))
            return
        }
        //加权重
        val weightAdConfigs: MutableList<CustomAdConfig> = ArrayList()
        var totalWeight = 0.0 // 使用double以匹配权重类型
        var minMax = 0.0
        for (ad in customAds) {
            // When promotion entries exist, only ads whose packName matches an entry qualify, and
            // the entry's weight overwrites the ad's own; these are the cached config objects, so
            // the new weight stays on them for later loads.
            if (promotionBeans.isNullOrEmpty()) {
                ad.minRam = minMax
                minMax += ad.weight
                // Each ad gets the half-open range [minRam, maxRam); for example, weights 2 and 3
                // give [0,2) and [2,5).
                ad.maxRam = minMax
                weightAdConfigs.add(ad)
            } else {
                for (promotionBean in promotionBeans) {
                    if (promotionBean.packName == ad.packName) {
                        ad.weight = promotionBean.weight
                        ad.minRam = minMax
                        minMax += ad.weight
                        ad.maxRam = minMax
                        weightAdConfigs.add(ad)
                    }
                }
            }
        }
        // If no ad matched any promotion entry, all ads are used with their own weights; minMax is
        // still 0 here because nothing was added.
        if (weightAdConfigs.isEmpty()) {
            for (ad in customAds) {
                ad.minRam = minMax
                minMax += ad.weight
                ad.maxRam = minMax
                weightAdConfigs.add(ad)
            }
        }
        for (weightAdConfig in weightAdConfigs) {
            totalWeight += weightAdConfig.weight // 累加所有广告的权重
        }
        Logger.log(StringLookup.decode("", "") + totalWeight)
        // With weights 2 and 3 the draw lies in [0,5); a value of 3.1 falls in [2,5) and selects
        // the second ad.
        val randomValue = Random().nextDouble() * totalWeight // 生成一个随机数
        Logger.log(StringLookup.decode("", "") + randomValue)
        // 根据随机数选择广告
        for (ad in weightAdConfigs) {
            // If totalWeight is 0, the draw is 0 and no half-open range contains it, so no loaded
            // callback fires and currentAd keeps its earlier value.
            if (randomValue >= ad.minRam && randomValue < ad.maxRam) {
                currentAd = ad
                Logger.log(StringLookup.decode("", "") + currentAd)
                callback?.reportAdLoaded(this, millisToSeconds(System.currentTimeMillis() - loadStartTime))
                break
            }
        }
    }

    override fun showAd(tag: String) {
        // When offline, this reloads first; getCustomAds then returns null, so the reload reports
        // an error instead of picking a new ad.
        if (!NetworkMonitor.isConnected()) {
            preLoad()
        }
        val activity = AdContext.currentActivity.get()
        if (activity != null && isReady()) {
            WCustomAdActivity.Companion.AdLauncher.start(activity, tag, this, currentAd!!)
        } else {
            callback?.reportAdShowError(999999, StringLookup.decode("", ""), tag)
        }
    }

    override fun isReady(): Boolean {
        return currentAd != null
    }

    override fun preLoad() {
        loadAd(adUnitId, callback)
    }
}
