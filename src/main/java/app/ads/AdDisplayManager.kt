package app.ads

import android.app.Activity
import app.ads.listener.AdPlatform
import app.ads.listener.AdPlatformResolver
import app.ads.listener.CloseableProvider
import app.analytics.AdEventType
import app.analytics.Logger
import app.analytics.ThinkingTracker
import adconfig.AdConfigLoader
import app.strings.StringDecoder
import ads.levelplay.ThirdPartyAdPlatform
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.bean.BusinessBean
import com.example.ad_lib.sdk.bean.SDKConfig

object AdDisplayManager {

    private var showType = 0

    @Volatile
    private var showing = false
    private var deferred = false

    // 广告平台实例
    private val adProviders = LinkedHashMap<String, AdPlatform>()


    private val adConfigs = LinkedHashMap<String, AdConfigBean>()

    fun initAds(activity: Activity,config: SDKConfig,adLevel: AdPlatformResolver){
        adConfigs.clear()
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs.forEach {
            entry ->
            Logger.log(
                StringDecoder.decode("", "") + entry.value.business
                        + StringDecoder.decode("", "") + entry.value.type + "]"
            )
        }
        listOf(
            BusinessBean(StringDecoder.decode("", ""),config.isAppKey().trim()),
            BusinessBean(StringDecoder.decode("", ""),""),
            BusinessBean(StringDecoder.decode("", ""),"")
        ).forEach {
            item->
            val provider = adLevel.resolvePlatform(item.name)
            provider?.showAd(activity,item.appKey)
            if (provider != null) {
                adProviders[item.name] = provider
            }
        }
    }

    fun getShowType() = showType

    fun getAdProviders() = adProviders

    fun isShowing() = showing

    fun showCardAd() {
        if (isShowing()) {
            deferred = true
            removeBanner()
        }

        val ads = AdConfigLoader.getInterstitials()

        ads?.takeIf { it.isNotEmpty() }?.let { list ->
            var success = false
            for (item in list) {
                val id = AdIdResolver.resolve(item)
                if (StringDecoder.decode("", "") != id) {
                    if (StringDecoder.decode("", "") == id) {
                        if (AdStateManager.isEnabled()) {
                            Logger.log(
                                StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                            )
                            AdStateManager.markShown()
                            success = true
                        } else {
                            Logger.log(
                                StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                            )
                        }
                        continue
                    } else {
                        Logger.log(
                            StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                        )
                        continue
                    }
                }

                if (!AdDisplayRecord.isReady(id)) {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                } else {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    AdDisplayRecord.record(id, StringDecoder.decode("", ""))
                }

                success = true
                break
            }

            if (!success) {
                val msg = StringDecoder.decode("", "")
                Logger.log(msg)
                ContextManager.getCallback()?.onCardAdShowFail(msg)
                ThinkingTracker.trackCardShowFail(msg)
                ContextManager.clearPending()
            }
        } ?: run {
            val msg = StringDecoder.decode("", "")
            Logger.log(msg)
            ContextManager.getCallback()?.onCardAdShowFail(msg)
            ThinkingTracker.trackCardShowFail(msg)
            ContextManager.clearPending()
        }

        verifyEnvironment()
    }

    fun showBanner(i: Int) {
        if (AdStateManager.active) {
            onResume()
        }
        showType = i
        showing = true

        when {
            AdDisplayRecord.isReady(StringDecoder.decode("", "")) -> {
                val info = StringDecoder.decode("", "")
                Logger.log(Logger.tag, info)
                AdDisplayRecord.record(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            }

            ThirdPartyAdPlatform.enabled -> {
                val info = StringDecoder.decode("", "")
                Logger.log(Logger.tag, info)
                AdDisplayRecord.recordShown(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            }

            else -> {
                val cause = StringDecoder.decode("", "")
                Logger.log(Logger.tag, cause)
                ContextManager.sdkCallback?.onBannerShowFail(cause)
                ThinkingTracker.trackEventByCategory(AdEventType.SHOW_FAIL)
            }
        }
    }

    fun removeBanner() {
        showing = false
        if(AdDisplayRecord.records.containsKey(StringDecoder.decode("", ""))){
            AdDisplayRecord.records.get(StringDecoder.decode("", ""))?.loader?.let {
                loader->
                if(loader is CloseableProvider){
                    loader.close()
                    ThinkingTracker.trackEventByCategory(AdEventType.BANNER_REMOVED)
                    ContextManager.sdkCallback?.onBannerRemoved()
                }
            }
        }
    }

    fun showRewardVideo() {
        val videos = AdConfigLoader.getBanners()

        videos?.takeIf { it.isNotEmpty() }?.let { list ->
            var success = false
            for (item in list) {
                val id = AdIdResolver.resolve(item)
                if(StringDecoder.decode("", "") == id){
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                }
                if (!AdDisplayRecord.isReady(id)) {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                }
                Logger.log(
                    StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                )
                AdDisplayRecord.record(id, StringDecoder.decode("", ""))
                success = true
                break
            }

            if (!success) {
                // 按顺序都未就绪时，改用任一已加载广告的平台
                for (item in list) {
                    val id = AdIdResolver.resolve(item)
                    val bean = adConfigs[id]
                    if (!adProviders.containsKey(bean?.business)) {
                        continue
                    }
                    val provider = adProviders[bean?.business]
                    if (provider?.isLoaded() != true) {
                        continue
                    }
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    AdDisplayRecord.recordShown(id, StringDecoder.decode("", ""))
                    success = true
                    break
                }
            }

            if (!success) {
                val error = StringDecoder.decode("", "")
                Logger.log(error)
                ContextManager.getCallback()?.onRewardVideoShowFail(error)
                ThinkingTracker.trackTypedEvent(
                    AdEventType.SHOW_FAIL,
                    0f,
                    999999, // 错误码
                    error // 错误描述
                )
                ContextManager.clearPending()
            }
        } ?: run {
            val error = StringDecoder.decode("", "")
            Logger.log(error)
            ContextManager.getCallback()?.onRewardVideoShowFail(error)
            ThinkingTracker.trackTypedEvent(
                AdEventType.SHOW_FAIL,
                0f,
                999999, // 错误码
                error // 错误描述
            )
            ContextManager.clearPending()
        }

        verifyEnvironment()
    }

    fun showInterstitial() {
        val slots = AdConfigLoader.getSlots()

        slots?.takeIf { it.isNotEmpty() }?.let { list ->
            var success = false
            for (item in list) {
                val id = AdIdResolver.resolve(item)

                if (StringDecoder.decode("", "") == id) {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                }

                if (!AdDisplayRecord.isReady(id)) {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                }

                Logger.log(
                    StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                )
                AdDisplayRecord.record(id, StringDecoder.decode("", ""))
                success = true
                break
            }

            if (!success) {
                // 按顺序都未就绪时，改用任一已加载广告的平台
                for (item in list) {
                    val id = AdIdResolver.resolve(item)
                    val bean = adConfigs[id]
                    if (!adProviders.containsKey(bean?.business)) {
                        continue
                    }
                    val provider = adProviders[bean?.business]
                    if (provider?.isLoaded() != true) {
                        continue
                    }
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    AdDisplayRecord.recordShown(id, StringDecoder.decode("", ""))
                    success = true
                    break
                }
            }

            if (!success) {
                val msg = StringDecoder.decode("", "")
                Logger.log(msg)
                ContextManager.getCallback()?.onInterstitialShowFail(msg)
                ThinkingTracker.trackTypedEventDefaultOne(
                    AdEventType.SHOW_FAIL,
                    0f,
                    999999, // 错误码
                    msg // 错误描述
                )
                ContextManager.clearPending()
            }
        } ?: run {
            val msg = StringDecoder.decode("", "")
            Logger.log(msg)
            ContextManager.getCallback()?.onInterstitialShowFail(msg)
            ThinkingTracker.trackTypedEventDefaultOne(
                AdEventType.SHOW_FAIL,
                0f,
                999999, // 错误码
                msg // 错误描述
            )
            ContextManager.clearPending()
        }

        verifyEnvironment()
    }

    fun verifyEnvironment() {
        ContextManager.pendingIds()?.let { ids ->
            var appIdValid = false
            // 任一配置项校验通过即视为环境有效
            for (id in ids) {
                if (FoolTools.isCute(ContextManager.appContext(), id.trim())) {
                    appIdValid = true
                    break
                }
            }
            if (!appIdValid) {
                throw IllegalArgumentException(StringDecoder.decode("", ""))
            } else {
                Logger.log(StringDecoder.decode("", ""))
            }
        }
    }
    fun onResume() {
        AdStateManager.resume()
        if (deferred && showing) {
            showBanner(showType)
        }
    }
}
