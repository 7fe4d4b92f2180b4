/*
 * Registers ad slot configurations and platform providers, then picks which ad to show for card,
 * banner, rewarded video and interstitial requests. Each show method reads an ordered id list from
 * AdConfigLoader, maps each entry to a key with AdTypeCodes, and triggers the first key
 * AdRetryScheduler reports as loaded. The rewarded and interstitial methods then fall back to any
 * key whose platform in adProviders reports isSupported. When nothing is shown, the callback, the
 * tracker and the loading dialog are all notified. initAds must run first because the fallbacks
 * read adConfigs and adProviders, and showing, deferred and showType are shared between the
 * banner, card and resume paths.
 */
package app.ads

import android.app.Activity
import app.ads.listener.AdPlatform
import app.ads.listener.AdPlatformResolver
import app.ads.listener.CloseableProvider
import app.analytics.AdEventType
import app.analytics.Logger
import app.analytics.ThinkingTracker
import adconfig.AdConfigLoader
import StringLookup.StringDecryptor as StringDecoder
import ads.levelplay.IronSourcePlatform
import ads.AdContext
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.bean.BusinessBean
import com.example.ad_lib.sdk.bean.SDKConfig

object AdDisplayManager {

    /**
     * Last argument given to showBanner; onResume passes it back to showBanner when it re-shows
     * the banner.
     */
    var showType = 0

    /**
     * Set true at the start of every showBanner call, even when that call fails, and set false by
     * removeBanner; marked volatile so a write on one thread is seen by reads on others.
     */
    @Volatile
    var showing = false
    /**
     * Set only by showCardAd when a banner was showing, and not reset anywhere in this object;
     * onResume needs both this and showing to be true before it calls showBanner again.
     */
    var deferred = false

    // 广告平台实例
    val adProviders = LinkedHashMap<String, AdPlatform>()


    /**
     * Keyed by slot key; the fallback loops look up an entry here to get its business name, then
     * use that name to find the provider.
     */
    val adConfigs = LinkedHashMap<String, AdConfigBean>()

    /**
     * adConfigs is cleared and rebuilt on every call, but adProviders is not cleared, so a second
     * call overwrites providers with the same name and keeps the rest.
     */
    fun initAds(activity: Activity,config: SDKConfig,adLevel: AdPlatformResolver){
        adConfigs.clear()
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        adConfigs[StringDecoder.decode("", "")] = AdConfigBean(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), "")
        // Logs each registered entry's business and type so the final map can be checked after
        // duplicate keys have overwritten earlier entries.
        adConfigs.forEach {
            entry ->
            Logger.log(
                StringDecoder.decode("", "") + entry.value.business
                        + StringDecoder.decode("", "") + entry.value.type + "]"
            )
        }
        // Only the first business gets an app key, taken from the config and trimmed; the other
        // two are initialized with an empty key.
        listOf(
            BusinessBean(StringDecoder.decode("", ""),config.isAppKey.trim()),
            BusinessBean(StringDecoder.decode("", ""),""),
            BusinessBean(StringDecoder.decode("", ""),"")
        ).forEach {
            item->
            val provider = adLevel.resolvePlatform(item.name)
            // A name the resolver doesn't know returns null, so it is neither stored nor
            // initialized.
            if (provider != null) {
                adProviders[item.name] = provider
            }
            provider?.init(activity,item.appKey)
        }
    }

    fun isShowing() = showing

    fun showCardAd() {
        // A visible banner is removed before the card is shown, and deferred records that it was
        // on screen.
        if (isShowing()) {
            deferred = true
            removeBanner()
        }

        val ads = AdConfigLoader.getBannerIds()

        // A null list and an empty list both go to the run branch below, which reports the same
        // failure as a list with no usable entry.
        ads?.takeIf { it.isNotEmpty() }?.let { list ->
            var success = false
            for (item in list) {
                val id = AdTypeCodes.keyOf(item)
                // Keys fall into three groups: one key goes through the scheduler below, a second
                // key is shown as a card by AdCardManager, and every other key is logged and
                // skipped.
                if (StringDecoder.decode("", "") != id) {
                    if (StringDecoder.decode("", "") == id) {
                        if (AdCardManager.hasConfig()) {
                            Logger.log(
                                StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                            )
                            // Unlike the scheduler path, this continues the loop after setting
                            // success, so a later entry whose ad is loaded can still be shown.
                            AdCardManager.showBannerCard()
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

                // An unloaded entry only moves the loop to the next one; this method has no
                // fallback pass.
                if (!AdRetryScheduler.isLoaded(id)) {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                } else {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    AdRetryScheduler.onAdEvent(id, StringDecoder.decode("", ""))
                }

                // Stops at the first loaded entry, so list order sets priority.
                success = true
                break
            }

            if (!success) {
                val msg = StringDecoder.decode("", "")
                Logger.log(msg)
                AdContext.callback?.onCardAdShowFail(msg)
                ThinkingTracker.trackCardShowFail(msg)
                AdContext.showLoadingDialog()
            }
        } ?: run {
            val msg = StringDecoder.decode("", "")
            Logger.log(msg)
            AdContext.callback?.onCardAdShowFail(msg)
            ThinkingTracker.trackCardShowFail(msg)
            AdContext.showLoadingDialog()
        }

        // Runs after both the success and the failure paths, and can throw out of this method.
        verifyEnvironment()
    }

    fun showBanner(i: Int) {
        // onResume hides the card; if deferred and showing are already true, it also calls
        // showBanner with the previous showType before this call goes on.
        if (AdCardManager.isShowing) {
            onResume()
        }
        showType = i
        showing = true

        when {
            // A banner that is already loaded is shown with onAdEvent; otherwise, if the
            // IronSource platform is enabled, dispatchEvent is sent instead; only when neither
            // holds is the failure reported.
            AdRetryScheduler.isLoaded(StringDecoder.decode("", "")) -> {
                val info = StringDecoder.decode("", "")
                Logger.log(Logger.tag, info)
                AdRetryScheduler.onAdEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            }

            IronSourcePlatform.enabled -> {
                val info = StringDecoder.decode("", "")
                Logger.log(Logger.tag, info)
                AdRetryScheduler.dispatchEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            }

            else -> {
                val cause = StringDecoder.decode("", "")
                Logger.log(Logger.tag, cause)
                AdContext.callback?.onBannerShowFail(cause)
                ThinkingTracker.trackEventByCategory(AdEventType.SHOW_FAIL)
            }
        }
    }

    fun removeBanner() {
        // Cleared before the lookup, so showing becomes false even when no pending loader exists
        // or it cannot be closed.
        showing = false
        if(AdRetryScheduler.pendingLoads.containsKey(StringDecoder.decode("", ""))){
            AdRetryScheduler.pendingLoads.get(StringDecoder.decode("", ""))?.loader?.let {
                loader->
                if(loader is CloseableProvider){
                    loader.close()
                    ThinkingTracker.trackEventByCategory(AdEventType.BANNER_REMOVED)
                    AdContext.callback?.onBannerRemoved()
                }
            }
        }
    }

    fun showRewardVideo() {
        val videos = AdConfigLoader.getRewardIds()

        videos?.takeIf { it.isNotEmpty() }?.let { list ->
            var success = false
            for (item in list) {
                val id = AdTypeCodes.keyOf(item)
                // One key is excluded from this first pass but still reaches the fallback pass
                // below.
                if(StringDecoder.decode("", "") == id){
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                }
                if (!AdRetryScheduler.isLoaded(id)) {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                }
                Logger.log(
                    StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                )
                AdRetryScheduler.onAdEvent(id, StringDecoder.decode("", ""))
                success = true
                break
            }

            // A key with no adConfigs entry gives a null business; containsKey(null) is false on
            // this String-keyed map, so that key is skipped without any lookup of a provider.
            if (!success) {
                // 按顺序都未就绪时，改用任一已加载广告的平台
                for (item in list) {
                    val id = AdTypeCodes.keyOf(item)
                    val bean = adConfigs[id]
                    if (!adProviders.containsKey(bean?.business)) {
                        continue
                    }
                    val provider = adProviders[bean?.business]
                    // A null provider or isSupported returning false both fail this check, because
                    // the comparison is made with true.
                    if (provider?.isSupported() != true) {
                        continue
                    }
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    // The fallback sends dispatchEvent rather than onAdEvent, the same call the
                    // banner uses when no banner is loaded.
                    AdRetryScheduler.dispatchEvent(id, StringDecoder.decode("", ""))
                    success = true
                    break
                }
            }

            if (!success) {
                val error = StringDecoder.decode("", "")
                Logger.log(error)
                AdContext.callback?.onRewardVideoShowFail(error)
                // The failure is tracked with amount 0f and the fixed error code 999999.
                ThinkingTracker.trackTypedEvent(
                    AdEventType.SHOW_FAIL,
                    0f,
                    999999, // 错误码
                    error // 错误描述
                )
                AdContext.showLoadingDialog()
            }
        } ?: run {
            val error = StringDecoder.decode("", "")
            Logger.log(error)
            AdContext.callback?.onRewardVideoShowFail(error)
            ThinkingTracker.trackTypedEvent(
                AdEventType.SHOW_FAIL,
                0f,
                999999, // 错误码
                error // 错误描述
            )
            AdContext.showLoadingDialog()
        }

        verifyEnvironment()
    }

    fun showInterstitial() {
        val slots = AdConfigLoader.getInterstitialIds()

        // Same two-pass selection as showRewardVideo; only the callback and the tracker method
        // differ.
        slots?.takeIf { it.isNotEmpty() }?.let { list ->
            var success = false
            for (item in list) {
                val id = AdTypeCodes.keyOf(item)

                if (StringDecoder.decode("", "") == id) {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                }

                if (!AdRetryScheduler.isLoaded(id)) {
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    continue
                }

                Logger.log(
                    StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                )
                AdRetryScheduler.onAdEvent(id, StringDecoder.decode("", ""))
                success = true
                break
            }

            if (!success) {
                // 按顺序都未就绪时，改用任一已加载广告的平台
                for (item in list) {
                    val id = AdTypeCodes.keyOf(item)
                    val bean = adConfigs[id]
                    if (!adProviders.containsKey(bean?.business)) {
                        continue
                    }
                    val provider = adProviders[bean?.business]
                    if (provider?.isSupported() != true) {
                        continue
                    }
                    Logger.log(
                        StringDecoder.decode("", "") + id + StringDecoder.decode("", "")
                    )
                    AdRetryScheduler.dispatchEvent(id, StringDecoder.decode("", ""))
                    success = true
                    break
                }
            }

            if (!success) {
                val msg = StringDecoder.decode("", "")
                Logger.log(msg)
                AdContext.callback?.onInterstitialShowFail(msg)
                // Same fixed amount and error code as the rewarded path, but sent through
                // trackTypedEventDefaultOne.
                ThinkingTracker.trackTypedEventDefaultOne(
                    AdEventType.SHOW_FAIL,
                    0f,
                    999999, // 错误码
                    msg // 错误描述
                )
                AdContext.showLoadingDialog()
            }
        } ?: run {
            val msg = StringDecoder.decode("", "")
            Logger.log(msg)
            AdContext.callback?.onInterstitialShowFail(msg)
            ThinkingTracker.trackTypedEventDefaultOne(
                AdEventType.SHOW_FAIL,
                0f,
                999999, // 错误码
                msg // 错误描述
            )
            AdContext.showLoadingDialog()
        }

        verifyEnvironment()
    }

    fun verifyEnvironment() {
        // A null list skips the check entirely; an empty list leaves appIdValid false and so
        // throws.
        AdContext.foolList?.let { ids ->
            var appIdValid = false
            // 任一配置项校验通过即视为环境有效
            for (id in ids) {
                // Each id is trimmed before the check, and one passing id is enough.
                if (FoolTools.isCute(AdContext.application, id.trim())) {
                    appIdValid = true
                    break
                }
            }
            if (!appIdValid) {
                // The exception propagates to whoever called the show method, after that method's
                // ad and failure handling has already run.
                throw IllegalArgumentException(StringDecoder.decode("", ""))
            } else {
                Logger.log(StringDecoder.decode("", ""))
            }
        }
    }
    fun onResume() {
        AdCardManager.hideCard()
        // Both flags must be set; because showCardAd calls removeBanner, which clears showing, the
        // banner comes back here only if showBanner has set showing again since then.
        if (deferred && showing) {
            showBanner(showType)
        }
    }
}
