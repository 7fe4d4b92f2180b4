/*
 * Keeps one AdSlotController per ad code and starts a self-repeating 45 s loop that preloads the
 * configured codes that are missing. Show requests for one special code go to SplashManager. Other
 * codes go to a stored controller, and onAdEvent starts a new load when no controller is stored.
 * trackEvent routes analytics calls to ThinkingTracker by a category tag.
 */
package app.ads

import app.analytics.AdEventType
import app.analytics.AppRuntime
import app.analytics.Logger
import app.analytics.ThinkingTracker
import app.ads.listener.AdSlotController
import StringLookup.StringDecryptor
import com.example.ad_lib.ad.SplashManager

object AdRetryScheduler {
    /**
     * Keyed by ad code and filled only by startLoad. A present key makes retryFailedLoads skip
     * that code and makes onAdEvent show the ad instead of loading it.
     */
    val pendingLoads = mutableMapOf<String, AdSlotController>()

    /**
     * Runs when the object is first accessed, so the first retry pass comes 45 s after that.
     */
    init {
        scheduleRetry()
    }

    /**
     * Applies the same test to five fixed codes. A code needs a config and no stored controller.
     * Its provider, found by the config's business, must report isSupported. It is then loaded
     * with needShow false.
     */
    fun retryFailedLoads() {
        val firstKey = StringDecryptor.decrypt("","")
        if (AdDisplayManager.adConfigs.containsKey(firstKey) && !pendingLoads.containsKey(firstKey)) {
            val config = AdDisplayManager.adConfigs[firstKey]
            val provider = AdDisplayManager.adProviders[config?.business]
            // Comparing with true treats a missing provider the same as an unsupported one.
            if (provider?.isSupported() == true) {
                startLoad(needShow = false, adCode = firstKey, adType = StringDecryptor.decrypt("",""))
            }
        }

        val secondKey = StringDecryptor.decrypt("","")
        if (AdDisplayManager.adConfigs.containsKey(secondKey) && !pendingLoads.containsKey(secondKey)) {
            val config = AdDisplayManager.adConfigs[secondKey]
            val provider = AdDisplayManager.adProviders[config?.business]
            if (provider?.isSupported() == true) {
                startLoad(needShow = false, adCode = secondKey, adType = StringDecryptor.decrypt("",""))
            }
        }

        val thirdKey = StringDecryptor.decrypt("","")
        if (AdDisplayManager.adConfigs.containsKey(thirdKey) && !pendingLoads.containsKey(thirdKey)) {
            val config = AdDisplayManager.adConfigs[thirdKey]
            val provider = AdDisplayManager.adProviders[config?.business]
            if (provider?.isSupported() == true) {
                startLoad(needShow = false, adCode = thirdKey, adType = StringDecryptor.decrypt("",""))
            }
        }

        val fourthKey = StringDecryptor.decrypt("","")
        if (AdDisplayManager.adConfigs.containsKey(fourthKey) && !pendingLoads.containsKey(fourthKey)) {
            val config = AdDisplayManager.adConfigs[fourthKey]
            val provider = AdDisplayManager.adProviders[config?.business]
            if (provider?.isSupported() == true) {
                startLoad(needShow = false, adCode = fourthKey, adType = StringDecryptor.decrypt("",""))
            }
        }

        val fifthKey = StringDecryptor.decrypt("","")
        if (AdDisplayManager.adConfigs.containsKey(fifthKey) && !pendingLoads.containsKey(fifthKey)) {
            val config = AdDisplayManager.adConfigs[fifthKey]
            val provider = AdDisplayManager.adProviders[config?.business]
            if (provider?.isSupported() == true) {
                startLoad(needShow = false, adCode = fifthKey, adType = StringDecryptor.decrypt("",""))
            }
        }
    }

    /** Runs retryFailedLoads every 45 seconds. */
    fun scheduleRetry() {
        // The next run is posted only after retryFailedLoads returns. If a pass throws, no further
        // run is scheduled.
        AppRuntime.handler.postDelayed({
            val message = StringDecryptor.decrypt("", "")
            Logger.log(Logger.tag, message)
            retryFailedLoads()
            scheduleRetry()
        }, 45_000)
    }



    /**
     * Unlike onAdEvent, a code with no stored controller is ignored here rather than loaded.
     */
    fun dispatchEvent(adCode: String, adType: String) {
        if (StringDecryptor.decrypt("","") == adCode) {
            SplashManager.reloadWithPlacement(adType)
        } else pendingLoads[adCode]?.showAd(adType)
    }

    /**
     * Other codes count as loaded only when a controller is stored and its isAdReady returns true.
     * Unknown codes give false.
     */
    fun isLoaded(adCode: String): Boolean = when (adCode) {
        StringDecryptor.decrypt("","") -> SplashManager.isSplashReady()
        in pendingLoads -> pendingLoads[adCode]?.isAdReady() == true
        else -> false
    }

    /**
     * Without a config nothing is loaded or stored, and only a log line is written. Otherwise
     * loadAd is called first and then the controller is stored, replacing any earlier controller
     * for the same code.
     */
    fun startLoad(needShow: Boolean, adCode: String, adType: String) {
        val callback = AdEventDispatcher(adCode)
        val config = AdDisplayManager.adConfigs[adCode]
        if (config != null) {
            val controller = AdSlotController(adCode, adType, config)
            controller.loadAd(callback, needShow)
            pendingLoads[adCode] = controller
            return
        }
        val message = StringDecryptor.decrypt("", "")
        Logger.log(Logger.tag, message)
    }

    /**
     * The first matching branch wins, and an unknown code is loaded with needShow set to true.
     */
    fun onAdEvent(adCode: String, adType: String) {
        when {
            StringDecryptor.decrypt("","") == adCode -> SplashManager.reloadWithPlacement(adType)
            pendingLoads.containsKey(adCode) -> pendingLoads[adCode]?.showAd(adType)
            else -> startLoad(needShow = true, adCode = adCode, adType = adType)
        }
    }

    /**
     * Forwards an event to the ThinkingTracker method selected by categoryTag;
     * typeCode is converted with AdTypeCodes.codeOf.
     */
    @JvmStatic @JvmOverloads
    fun trackEvent(categoryTag:String?,typeCode:String,eventType: AdEventType,  elapsedTime:Float? = 0f,  adResult:Int? = 0, propertyName: String? = StringDecryptor.decrypt("","")
    ) {
        // The first tag equal to categoryTag selects the call, and a null or unmatched tag records
        // nothing. The first four branches pass codeOf(typeCode), which gives 0 for an unknown
        // type. The last branch passes only eventType.
        when(categoryTag){
            StringDecryptor.decrypt("","") -> {
                ThinkingTracker.trackTypedEvent(
                    eventType,
                    elapsedTime,
                    adResult,
                    propertyName,
                    AdTypeCodes.codeOf(typeCode)
                )
            }
            StringDecryptor.decrypt("","") -> {
                ThinkingTracker.trackTypedEventPlain(
                    eventType,
                    elapsedTime,
                    adResult,
                    propertyName,
                    AdTypeCodes.codeOf(typeCode)
                )
            }
            StringDecryptor.decrypt("","") -> {
                ThinkingTracker.trackTypedEventLite(
                    eventType,
                    elapsedTime,
                    adResult,
                    propertyName,
                    AdTypeCodes.codeOf(typeCode)
                )
            }
            StringDecryptor.decrypt("","") -> {
                ThinkingTracker.trackTypedEventStrict(
                    eventType,
                    elapsedTime,
                    adResult,
                    propertyName,
                    AdTypeCodes.codeOf(typeCode)
                )
            }
            StringDecryptor.decrypt("","") -> {
                ThinkingTracker.trackEventByCategory(eventType)
            }
        }
    }

}
