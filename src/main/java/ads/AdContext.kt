/*
 * Coordinates startup for an ad, attribution and analytics layer. init reads a JSON config from
 * assets, then starts analytics, billing and splash setup on the main thread, and counter resets
 * and remote ad-config fetching in the background. Attribution begins when onSdkReady calls
 * initAdjust; its result reaches the host through the callback stored by start, either at once,
 * later through adjustPending, or from the attribution listener, with a ten-second AdTimer marking
 * late answers. start must follow init, and interstitial, reward and card requests fail until it
 * has run. Interstitial and card requests are counted in AdPrefs and checked against four-number
 * rule lists before AdDisplayManager is asked, on the main thread, to show them.
 */
package ads

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.analytics.AdEventType
import app.analytics.AdIdHolder
import app.analytics.AdPrefs
import app.analytics.AppRuntime
import app.analytics.InfoJsonMapper
import app.analytics.Logger
import app.analytics.ShareHelper
import app.analytics.ThinkingTracker
import app.analytics.VibrationUtils
import app.billing.BillingManager
import app.facebook.FacebookLogin
import app.loading.LoadingDialog
import app.network.NetworkMonitor
import app.review.ReviewHelper
import app.ads.AdCardManager
import app.ads.AdDisplayManager
import app.ads.listener.AdPlatformResolver
import adconfig.AdConfigLoader
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.applovin.sdk.AppLovinSdk
import com.example.ad_lib.ad.SplashManager
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.AjConfig
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.bean.WCardAdSize
import com.example.ad_lib.sdk.enums.ShareMethod
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.ironsource.mediationsdk.IronSource
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.SoftReference
import org.json.JSONObject

object AdContext {

    /**
     * Request code sent with the startup permission request; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private const val PERMISSION_REQUEST_CODE = 999

    // Enables Adjust debug logging.
    @JvmStatic var debugMode = false
    /**
     * Set when initAdjust finds an attribution but no host callback is registered yet; start then
     * delivers the attribution callback and analytics values that were held back.
     */
    private var adjustPending = false
    /**
     * Assigned only by init. Because it is lateinit, reading it before init (in loadConfig,
     * initAdjust or showMediationDebugger2) throws.
     */
    @JvmStatic lateinit var application: Application
        private set
    /**
     * Parsed asset config, null until loadConfig parses one successfully; init, initAdjust and
     * start stop early while it is null.
     */
    private var config: SDKConfig? = null
    /**
     * Set by the first init call, before the config is read, so a failed config still blocks any
     * later init; vibrate, share and start require it.
     */
    private var initialized = false
    /**
     * Set by the first start call; every ad display path checks it, and the banner and reload
     * helpers do nothing without it.
     */
    private var started = false
    /**
     * Becomes true once initAdjust has created the Adjust instance, whether or not an attribution
     * was available then.
     */
    @JvmStatic var adjustReady = false
        private set
    /**
     * The single pending attribution countdown; startTimer cancels the old one before replacing
     * it.
     */
    private var timer: AdTimer? = null
    /**
     * True once the countdown has finished without an attribution; onAttributionChanged then skips
     * the host callback and the splash.
     */
    private var timerExpired = false

    /**
     * Host callback stored by start; before that it is null and every failure or token
     * notification is dropped.
     */
    @JvmStatic var callback: WCommercialSDKCallBack? = null
        private set
    /**
     * Entries for FoolTools.isFool, built once inside loadConfig from fixed values plus the
     * config's fool list.
     */
    @JvmStatic var foolList: ArrayList<String>? = null
        private set
    /**
     * Created lazily by showDialog for the first live activity and then reused; dismissed through
     * showLoadingDialog.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Holds the intent handed to scheduleIntent so other code can read it later; nothing in this
     * object reads it back.
     */
    @JvmStatic var pendingIntent: Intent? = null
        private set

    /**
     * Soft reference, so the activity can still be collected; get() may return null, which
     * showDialog and share check before use.
     */
    @JvmStatic var currentActivity: SoftReference<Activity> = SoftReference<Activity>(null)
        private set

    @JvmStatic
    fun init(application: Application) {
        // A second call returns here, so the network callback, analytics and billing are never set
        // up twice.
        if (initialized) return
        val startTime = System.currentTimeMillis()
        // The start time is recorded before any other work, so later elapsed-time events measure
        // from this point.
        ThinkingTracker.setAppStartTime(startTime)

        initialized = true
        this.application = application

        // The advertising ID lookup is started before the config is read, so it runs even when
        // init stops on a missing config.
        AdIdHolder.fetchAdvertisingId(this.application)

        loadConfig()
        // Without a config, init stops after logging: no network callback and no SDK setup, while
        // initialized stays true, so init cannot be retried.
        if (config == null) {
            Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            return
        } else {
            NetworkMonitor.registerCallback()
        }
        // Analytics, splash and billing setup are posted to the main thread, while the counter
        // resets and remote config fetch run off it.
        AppRuntime.runOnMain {
            initSdk(application)
        }
        AppRuntime.runAsync {
            initSdks()
        }
    }

    private fun initSdk(application: Application) {
        // Analytics start only when a config exists; billing is still initialised, receiving null
        // as its config if the config is missing.
        val sdkConfig = config
        if (sdkConfig != null) {
            ThinkingTracker.init(this.application, sdkConfig.thConfig)
            ThinkingTracker.start()
        }
        SplashManager.init()
        BillingManager.init(application, config?.gpConfig)
    }

    /**
     * Never returns null: the same fallback string is returned when Adjust has no attribution yet
     * and when its campaign is empty.
     */
    @JvmStatic
    fun getAttributionCampaign(): String {
        val attribution = Adjust.getAttribution()
        if (attribution == null) {
            Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            return StringLookup.StringDecryptor.decrypt("", "")
        } else {
            val campaign = attribution.campaign
            return if (TextUtils.isEmpty(campaign)) StringLookup.StringDecryptor.decrypt("", "") else {
                campaign
            }
        }
    }

    /**
     * Returns the part of the creative after the last delimiter. With delimiter D, "xDyDz" gives
     * "z" and "xyz" with no D is kept whole; "xD" gives an empty tail, which falls back to the
     * default string. A missing attribution also gives the default.
     */
    @JvmStatic
    fun getAttributionCreative(): String {
        val attribution = Adjust.getAttribution()
        if (attribution == null) {
            Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            return StringLookup.StringDecryptor.decrypt("", "")
        }
        var creative = attribution.creative
        return if (TextUtils.isEmpty(creative)) StringLookup.StringDecryptor.decrypt("", "") else {
            val delimiter = StringLookup.StringDecryptor.decrypt("", "")
            creative = creative.substringAfterLast(delimiter)
            if (TextUtils.isEmpty(creative)) StringLookup.StringDecryptor.decrypt("", "") else {
                creative
            }
        }
    }

    /**
     * Returns the cached config, or reads and parses the asset on first use. Lines are joined
     * without separators, which JSON tolerates. After an IOException, whatever text was read,
     * possibly none, is still parsed; if parsing yields null the whole block, including the entry
     * check, runs again on the next call.
     */
    @JvmStatic
    fun loadConfig(): SDKConfig? {
        if (config == null) {
            val charts = StringBuilder()
            var inputStream: InputStream?
            var inputStreamReader: InputStreamReader?
            var bufferedReader: BufferedReader?
            try {
                val assetManager = application.resources.assets
                inputStream = assetManager.open(StringLookup.StringDecryptor.decrypt("", ""))
                inputStreamReader = InputStreamReader(inputStream)
                bufferedReader = BufferedReader(inputStreamReader)
                while (true) {
                    val lineTr = bufferedReader.readLine()
                    if (lineTr != null) {
                        charts.append(lineTr)
                        continue
                    }
                    break
                }
                bufferedReader.close()
                inputStreamReader.close()
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            config = InfoJsonMapper.fromJson(charts.toString(), SDKConfig::class.java)
            // A fresh list is built on each successful read: seven fixed entries, then the
            // config's entries.
            foolList = ArrayList()

            foolList?.add(StringLookup.StringDecryptor.decrypt("", ""))

            foolList?.add(StringLookup.StringDecryptor.decrypt("", ""))

            foolList?.add(StringLookup.StringDecryptor.decrypt("", ""))

            foolList?.add(StringLookup.StringDecryptor.decrypt("", ""))

            foolList?.add(StringLookup.StringDecryptor.decrypt("", ""))

            foolList?.add(StringLookup.StringDecryptor.decrypt("", ""))

            foolList?.add(StringLookup.StringDecryptor.decrypt("", ""))

            val fool = this.config?.fool
            // Config entries are trimmed; blank ones and ones already in the list are skipped, so
            // each value appears once.
            if (fool != null && fool.isNotEmpty()) {
                fool.forEach {
                    if (!TextUtils.isEmpty(it)) {
                        if (foolList?.contains(it.trim().toString()) == false) {
                            foolList?.add(it.trim().toString())
                        }
                    }
                }
            }

            val list = foolList
            if (list != null) {
                // Fails unless at least one listed entry passes FoolTools.isFool.
                if (list.none {
                        FoolTools.isFool(application, it.trim().toString())
                    }) {
                    // The exception leaves loadConfig and reaches the caller, either init or
                    // start, which does not catch it.
                    throw IllegalArgumentException(StringLookup.StringDecryptor.decrypt("", ""))
                }
                // Logged only after the check has passed.
                Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            }
        }
        return config
    }

    private fun removeBanner() {
        AdDisplayManager.removeBanner()
    }

    /**
     * Sends the current campaign and creative values as once-only user values, the same pair that
     * initAdjust, start and onAttributionChanged send.
     */
    @JvmStatic
    fun reportAttribution() {
        val adjustCampaign = getAttributionCampaign()
        val adjustAdset = getAttributionCreative()
        ThinkingTracker.setUserOnceValue(adjustCampaign)
        ThinkingTracker.setUserOnceProperty(adjustAdset)
    }

    /**
     * Called by AdTimer.onFinish after ten seconds without an attribution.
     */
    @JvmStatic
    fun onAdjustTimeout() {
        this.timerExpired = true
    }

    // End of analytics init: attribution starts here.
    @JvmStatic
    fun onSdkReady() {
        initAdjust()
    }

    // VIP user (holds a subscription): no splash ads.
    @JvmStatic
    fun isAdFree(): Boolean = BillingManager.subscriptionPurchases.isNotEmpty()

    // Attribution network of this install (checked before the splash).
    @JvmStatic
    fun getAttributionStatus(): String = Adjust.getAttribution()?.network.orEmpty()

    /**
     * Before start this only logs; afterwards it also removes the banner on the main thread.
     */
    @JvmStatic
    fun reportStart() {
        val message = StringLookup.StringDecryptor.decrypt("", "")
        Logger.log(Logger.tag, message)
        if (this.started) {
            AppRuntime.runOnMain {
                removeBanner()
            }
        }
    }

    /**
     * After start, posts a card-ad reload and re-shows the banner with its saved type when
     * AdDisplayManager marks it as deferred and showing.
     */
    @JvmStatic
    fun runPendingInit() {
        if (this.started) {
            AppRuntime.runOnMain {
                onResumeLoad()
            }
        }
    }

    private fun onResumeLoad() {
        AdCardManager.reload()
        if (AdDisplayManager.deferred && AdDisplayManager.showing) {
            AdDisplayManager.showBanner(AdDisplayManager.showType)
        }
    }

    /**
     * Posts a dismissal of the loading dialog to the main thread; it does not create or show a
     * dialog.
     */
    @JvmStatic
    fun showLoadingDialog() {
        AppRuntime.runOnMain {
            dismissLoadingDialog()
        }
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    /**
     * Runs in the background on each init. putInt takes the value first and the key second; both
     * counters are set to zero, so the interstitial shown-count limit applies only within one app
     * run.
     */
    private fun initSdks() {
        AdPrefs.getInstance().putInt(0, StringLookup.StringDecryptor.decrypt("", ""))
        AdPrefs.getInstance().putInt(0, AdPrefs.KEY_INTERSTITIAL_SHOWN)
        val logMessage = StringLookup.StringDecryptor.decrypt("", "")
        Logger.log(Logger.tag, logMessage)

        // Starts the remote ad-config fetch that fills the rules used by showInterstitial and
        // showCardAd.
        AdConfigLoader.fetchConfig()
    }

    private fun showInterstitialAd() {
        AdDisplayManager.showInterstitial()
    }

    @JvmStatic
    fun initAdjust() {
        // Without a config, attribution is never started and no host callback is sent.
        val sdkConfig = config ?: return
        val ajConfig: AjConfig = sdkConfig.ajConfig
        val token = ajConfig.token
        val environment = StringLookup.StringDecryptor.decrypt("", "")
        val adjustConfig = AdjustConfig(application, token.trim(), environment)

        // The app secret is set only when the key has exactly five entries; each entry is cast to
        // Number, so a non-numeric entry throws ClassCastException.
        if (ajConfig.key.size == 5) {
            adjustConfig.setAppSecret(
                (ajConfig.key[0] as Number).toLong(),
                (ajConfig.key[1] as Number).toLong(),
                (ajConfig.key[2] as Number).toLong(),
                (ajConfig.key[3] as Number).toLong(),
                (ajConfig.key[4] as Number).toLong()
            )
        }

        // Adjust logs at debug level only when debugMode was set before this call; otherwise its
        // logging is suppressed.
        val level = if (debugMode) LogLevel.DEBUG else LogLevel.SUPRESS
        adjustConfig.setLogLevel(level)
        // Every later attribution update goes through onAttributionChanged, which also cancels the
        // countdown.
        adjustConfig.onAttributionChangedListener = OnAttributionChangedListener {
            onAttributionChanged(it)
        }
        Adjust.onCreate(adjustConfig)

        val adjustAttribution = Adjust.getAttribution()
        val logMessage1 = StringLookup.StringDecryptor.decrypt("", "")
        Logger.log(logMessage1 + adjustAttribution)

        adjustReady = true

        // There are three outcomes: an attribution with a callback notifies the host now, an
        // attribution without one sets adjustPending for start, and no attribution starts the
        // ten-second countdown.
        if (adjustAttribution != null) {
            val back = callback
            if (back != null) {
                adjustPending = false
                back.onAdjustCallBack(true)

                val adjustCampaign = getAttributionCampaign()
                val adjustAdset = getAttributionCreative()

                ThinkingTracker.setUserOnceValue(adjustCampaign)
                ThinkingTracker.setUserOnceProperty(adjustAdset)
            } else {
                adjustPending = true
            }
        } else {
            startAdTimer()
        }

        val tag = StringLookup.StringDecryptor.decrypt("", "")
        ThinkingTracker.trackElapsedTimeEvent(tag)

        // Adjust needs resume and pause events from every activity to track sessions.
        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    /**
     * Reads a stored flag that defaults to false when it has never been written.
     */
    @JvmStatic
    fun isAdjustRecorded(): Boolean {
        return AdPrefs.getInstance().prefs.getBoolean(StringLookup.StringDecryptor.decrypt("", ""), false)
    }

    /**
     * Only requests an in-app review for the given activity.
     */
    @JvmStatic
    fun initOnActivity(activity: Activity) {
        ReviewHelper.requestReview(activity)
    }

    /**
     * Time of the last accepted interstitial request, used for an 800 ms debounce.
     */
    private var lastInterstitialShowTime = 0L

    /**
     * A request within 800 ms of the last accepted one is only logged. Otherwise the request count
     * is raised and stored, even if the request is then rejected. With rules [1, 3, 2, 5], counts
     * 1 and 2 fail because they are below 3, count 3 passes since (3-3)%2 is 0, count 4 fails with
     * remainder 1, and count 5 passes, each as long as the shown counter is below 5.
     */
    @JvmStatic
    fun showInterstitial() {
        if (System.currentTimeMillis() - lastInterstitialShowTime < 800L) {
            val message = StringLookup.StringDecryptor.decrypt("", "")
            Logger.log(Logger.tag, message)
        } else {
            lastInterstitialShowTime = System.currentTimeMillis()
            val message1 = StringLookup.StringDecryptor.decrypt("", "")
            val logLabel = Logger.tag
            Logger.log(logLabel, message1)
            val detail = StringLookup.StringDecryptor.decrypt("", "")
            ThinkingTracker.trackTypedEvent(AdEventType.SHOW_START, 0.0f, 0, detail, 2)
            val key = StringLookup.StringDecryptor.decrypt("", "")
            val currentCount = AdPrefs.getInstance().prefs.getInt(key, 0)
            val newCount = currentCount + 1
            val prefsKey = StringLookup.StringDecryptor.decrypt("", "")
            AdPrefs.getInstance().putInt(newCount, prefsKey)
            if (started) {
                // When no remote rules have arrived yet, the rules are parsed from the bundled
                // asset.
                if (AdConfigLoader.interstitialRules == null) {
                    AdConfigLoader.parseInterstitialRules(AdConfigLoader.readConfigAsset())
                }
                val interstitialRules = AdConfigLoader.interstitialRules
                // Null rules or fewer than four entries fail the request with a generic message.
                if (interstitialRules != null && interstitialRules.size >= 4) {
                    // Rules: enabled flag, start count, show interval, show limit.
                    val interstitialEnabled = interstitialRules[0]
                    val interstitialFrequency = interstitialRules[1]
                    val interstitialInterval = interstitialRules[2]
                    val interstitialLimit = interstitialRules[3]
                    if (interstitialEnabled == 0) {
                        val message3 = StringLookup.StringDecryptor.decrypt("", "")
                        val back = callback
                        if (back != null) {
                            back.onInterstitialShowFail(message3)
                        }
                        ThinkingTracker.trackTypedEvent(AdEventType.SHOW_FAIL, 0.0f, 999999, StringLookup.StringDecryptor.decrypt("", ""), 2)
                        Logger.log(logLabel, message3)
                    } else if ((interstitialFrequency != 0) && newCount < interstitialFrequency) {
                        val logMessage2 = StringLookup.StringDecryptor.decrypt("", "")
                        val message4 = logMessage2 + newCount + StringLookup.StringDecryptor.decrypt("", "") + interstitialFrequency
                        val back = callback
                        if (back != null) {
                            back.onInterstitialShowFail(message4)
                        }
                        ThinkingTracker.trackTypedEvent(AdEventType.SHOW_FAIL, 0.0f, 999999, StringLookup.StringDecryptor.decrypt("", ""), 2)
                        Logger.log(logLabel, message4)
                    } else if (interstitialInterval != 0 && (newCount - interstitialFrequency) % interstitialInterval != 0) {
                        val logMessage3 = StringLookup.StringDecryptor.decrypt("", "")
                        val message5 = logMessage3 + ((newCount - interstitialFrequency) % interstitialInterval) + StringLookup.StringDecryptor.decrypt("", "") + interstitialInterval
                        val back = callback
                        if (back != null) {
                            back.onInterstitialShowFail(message5)
                        }
                        ThinkingTracker.trackTypedEvent(AdEventType.SHOW_FAIL, 0.0f, 999999, StringLookup.StringDecryptor.decrypt("", ""), 2)
                        Logger.log(logLabel, message5)
                    } else if (interstitialLimit != 0) {
                        val prefs = AdPrefs.getInstance()
                        val prefsKey2 = AdPrefs.KEY_INTERSTITIAL_SHOWN
                        val sessionCount = prefs.prefs.getInt(prefsKey2, 0)
                        if (sessionCount >= interstitialLimit) {
                            val message6 = StringLookup.StringDecryptor.decrypt("", "")
                            val back = callback
                            if (back != null) {
                                back.onInterstitialShowFail(message6)
                            }
                            ThinkingTracker.trackTypedEvent(AdEventType.SHOW_FAIL, 0.0f, 999999, StringLookup.StringDecryptor.decrypt("", ""), 2)
                            Logger.log(logLabel, message6)
                        } else {
                            // The loading dialog is posted before the ad, so it is queued ahead of
                            // the interstitial on the main thread.
                            postShowDialog()
                            AppRuntime.runOnMain {
                                showInterstitialAd()
                            }
                        }
                    } else {
                        postShowDialog()
                        AppRuntime.runOnMain {
                            showInterstitialAd()
                        }
                    }
                } else {
                    val message2 = StringLookup.StringDecryptor.decrypt("", "")
                    val back = callback
                    if (back != null) {
                        back.onInterstitialShowFail(message2)
                    }
                    ThinkingTracker.trackTypedEvent(AdEventType.SHOW_FAIL, 0.0f, 999999, message2, 2)
                    Logger.log(logLabel, message2)
                }
            } else {
                // Requests made before start fail after being counted.
                val message2 = StringLookup.StringDecryptor.decrypt("", "")
                val back = callback
                if (back != null) {
                    back.onInterstitialShowFail(message2)
                }
                ThinkingTracker.trackTypedEvent(AdEventType.SHOW_FAIL, 0.0f, 999999, message2, 2)
                Logger.log(logLabel, message2)
            }
        }
    }


    private fun initAds(activity: Activity) {
        // The config is non-null here because start returns before posting this when the config is
        // missing.
        AdDisplayManager.initAds(activity, config!!, AdPlatformResolver())
    }

    /**
     * Stores the size, rotation and margin on AdCardManager before asking AdDisplayManager to show
     * the card.
     */
    private fun configureCardAd(size: WCardAdSize, fragmentId: Int, position: Int, rotation: Int, margin: Int, cornerRadius: Float) {
        AdCardManager.adSize = size
        AdCardManager.rotation = rotation
        AdCardManager.margin = margin
        AdDisplayManager.showCardAd()
    }

    /**
     * Time of the last accepted card request, used for the same 800 ms debounce as the other ad
     * types.
     */
    private var lastCardShowTime: Long = 0

    @JvmStatic
    fun start(activity: Activity, back: WCommercialSDKCallBack) {
        // Calling start before init only logs, and leaves started false so a later start can still
        // succeed.
        if (!initialized) {
            Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            return
        }
        if (started) return
        // Set before the config check, so if the config is still missing, later start calls do
        // nothing and ads never get initialised.
        started = true

        currentActivity = SoftReference<Activity>(activity)
        callback = back

        // Delivers an attribution that initAdjust found before any callback existed, along with
        // the matching analytics values.
        if (this.adjustPending) {
            back.onAdjustCallBack(true)

            val adjustCampaign = getAttributionCampaign()
            val adjustAdset = getAttributionCreative()

            ThinkingTracker.setUserOnceValue(adjustCampaign)
            ThinkingTracker.setUserOnceProperty(adjustAdset)

        }

        // Retries the asset read in case init ran before the asset could be parsed; this can also
        // throw from the entry check.
        if (config == null) {
            loadConfig()
        }
        if (config == null) {
            Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            return
        }
        AppRuntime.runOnMain {
            initAds(activity)
        }
    }

    /**
     * Uses the current activity only if it has not been collected. Any exception while creating or
     * showing the dialog is caught and printed, so it never stops the ad call.
     */
    private fun showDialog() {
        try {
            val current = currentActivity.get()
            if (current != null) {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(current)
                }
                if (loadingDialog != null && !loadingDialog!!.isShowing) {
                    loadingDialog?.show()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun postShowDialog() {
        AppRuntime.runOnMain {
            showDialog()
        }
    }

    /**
     * Opens the AppLovin mediation debugger for the application context.
     */
    @JvmStatic
    fun showMediationDebugger2() {
        AppLovinSdk.getInstance(application).showMediationDebugger()
    }

    private fun showRewardVideoAd() {
        AdDisplayManager.showRewardVideo()
    }

    private var lastRewardShowTime = 0L

    /**
     * Reward videos use the same 800 ms debounce but no counter or rules; the only check is
     * started. Their events use the lite tracker with type 1, where interstitials use type 2.
     */
    @JvmStatic
    fun showRewardVideo() {
        if (System.currentTimeMillis() - lastRewardShowTime < 800L) {
            val message = StringLookup.StringDecryptor.decrypt("", "")
            Logger.log(Logger.tag, message)
        } else {
            lastRewardShowTime = System.currentTimeMillis()
            val message1 = StringLookup.StringDecryptor.decrypt("", "")
            val logLabel = Logger.tag
            Logger.log(logLabel, message1)
            val detail = StringLookup.StringDecryptor.decrypt("", "")
            ThinkingTracker.trackTypedEventLite(
                AdEventType.SHOW_START,
                0.0f,
                0,
                detail,
                1
            )
            if (started) {
                // The loading dialog is queued before the reward video, as for interstitials.
                postShowDialog()
                AppRuntime.runOnMain {
                    showRewardVideoAd()
                }
            } else {
                val message2 =
                    StringLookup.StringDecryptor.decrypt("", "")
                val back = callback
                if (back != null) {
                    back.onRewardVideoShowFail(message2)
                }
                ThinkingTracker.trackTypedEventLite(AdEventType.SHOW_FAIL, 0.0f, 999999, message2, 1)
                Logger.log(logLabel, message2)
            }
        }
    }

    /**
     * Ensures the CountDownTimer is created on the main thread.
     */
    @JvmStatic
    fun startAdTimer() {
        AppRuntime.runOnMain {
            startTimer()
        }
    }

    private fun startTimer() {
        // Cancelling first keeps only one countdown running; the expired flag is cleared for the
        // new run.
        timer?.cancel()
        timer = AdTimer().also { t -> t.start() }
        timerExpired = false
    }

    /**
     * Stops the countdown without touching timerExpired, so a later attribution still counts as on
     * time.
     */
    @JvmStatic
    fun cancelTimer() {
        timer?.cancel()
    }

    /**
     * Cancels the countdown first. If it has not expired, including when none was started, the
     * host is notified and any splash waiting for attribution is shown. Analytics are updated in
     * every case.
     */
    private fun onAttributionChanged(attribution: AdjustAttribution?) {
        val timer = timer
        if (timer != null) {
            timer.cancel()
        }

        if (!this.timerExpired) {
            val back = callback
            if (back != null) {
                back.onAdjustCallBack(true)
            }

            if (SplashManager.waitingAttribution) {
                SplashManager.clearWaitingAttribution()
                SplashManager.showSplash()
            }
        }

        val adjustCampaign = getAttributionCampaign()
        val adjustAdset = getAttributionCreative()

        ThinkingTracker.setUserOnceValue(adjustCampaign)
        ThinkingTracker.setUserOnceProperty(adjustAdset)

        val logMessage = StringLookup.StringDecryptor.decrypt("", "")
        Logger.log(logMessage + attribution)

        val profile = JSONObject()
        val propertyKey = StringLookup.StringDecryptor.decrypt("", "")
        // Android's JSONObject.put with a null value removes the key, so a missing attribution
        // adds no adid entry to the profile.
        profile.put(propertyKey, attribution?.adid)
        ThinkingTracker.trackUserProperty(profile)
    }

    /**
     * Card requests are debounced like the others and counted on every accepted call, even ones
     * rejected later. The checks use offset values: with rules [1, 2, 1, 3], counts 1 and 2 fail
     * because they are below 3, count 3 gives (3-2-1)%2 = 0 and passes, count 4 gives a remainder
     * of 1 and fails, and count 5 passes, each while the shown-card counter is below 3.
     */
    @JvmStatic
    fun showCardAd(size: WCardAdSize, fragmentId: Int, position: Int, rotation: Int, margin: Int, cornerRadius: Float) {
        if (System.currentTimeMillis() - lastCardShowTime < 800L) {
            val message = StringLookup.StringDecryptor.decrypt("", "")
            Logger.log(message)
        } else {
            lastCardShowTime = System.currentTimeMillis()
            val message1 = StringLookup.StringDecryptor.decrypt("", "")
            Logger.log(message1)
            ThinkingTracker.trackInitEvent()

            val prefs = AdPrefs.getInstance()
            val prefsKey = StringLookup.StringDecryptor.decrypt("", "")
            val sessionCount = prefs.getInt(prefsKey) + 1
            Logger.log(StringLookup.StringDecryptor.decrypt("", "") + sessionCount)

            AdPrefs.getInstance().putInt(sessionCount, StringLookup.StringDecryptor.decrypt("", ""))
            if (started) {
                // Unlike interstitials, there is no asset fallback here, so missing remote card
                // rules fail the request.
                val cardRules = AdConfigLoader.getCardRules()
                if (cardRules != null && cardRules.size >= 4) {
                    Logger.log(StringLookup.StringDecryptor.decrypt("", "") + cardRules)

                    // Rules: enabled flag, start count, show interval, show limit.
                    val showNative = cardRules[0]
                    val nativeFrequency = cardRules[1]
                    val nativeInterval = cardRules[2]
                    val nativeLimit = cardRules[3]

                    // Each rejection logs, tracks an error event, notifies the host and returns
                    // without showing anything.
                    if (0 == showNative) {
                        val failMessage = StringLookup.StringDecryptor.decrypt("", "")
                        Logger.log(failMessage)
                        ThinkingTracker.trackErrorEvent(StringLookup.StringDecryptor.decrypt("", ""))
                        callback?.onCardAdShowFail(failMessage)
                        return
                    }

                    // Counts up to and including the start count fail; a start count of 0 turns
                    // this check off.
                    if (nativeFrequency != 0 && sessionCount < nativeFrequency + 1) {
                        val logMessage = StringLookup.StringDecryptor.decrypt("", "") + nativeFrequency + StringLookup.StringDecryptor.decrypt("", "") + sessionCount
                        Logger.log(logMessage)
                        ThinkingTracker.trackErrorEvent(StringLookup.StringDecryptor.decrypt("", ""))
                        callback?.onCardAdShowFail(logMessage)
                        return
                    }

                    if (nativeInterval != 0) {
                        // The interval is compared as interval+1 steps counted from start count+1,
                        // so an interval of 1 shows every second request.
                        val remainder = (sessionCount - nativeFrequency - 1) % (nativeInterval + 1)
                        if (remainder != 0) {
                            val failMessage = StringLookup.StringDecryptor.decrypt("", "") + nativeInterval + StringLookup.StringDecryptor.decrypt("", "") + remainder
                            Logger.log(failMessage)
                            ThinkingTracker.trackErrorEvent(StringLookup.StringDecryptor.decrypt("", ""))
                            callback?.onCardAdShowFail(failMessage)
                            return
                        }
                    }

                    // A limit of 0 turns the cap off; otherwise the stored shown-card count must
                    // stay below it.
                    if (nativeLimit != 0) {
                        val shownCount = AdPrefs.getInstance().getInt(AdPrefs.KEY_CARD_SHOWN)
                        if (shownCount >= nativeLimit) {
                            val failMessage = StringLookup.StringDecryptor.decrypt("", "") + nativeLimit + StringLookup.StringDecryptor.decrypt("", "") + shownCount
                            Logger.log(failMessage)
                            ThinkingTracker.trackErrorEvent(StringLookup.StringDecryptor.decrypt("", ""))
                            callback?.onCardAdShowFail(failMessage)
                            return
                        }
                    }

                    Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
                    AppRuntime.runOnMain {
                        configureCardAd(size, fragmentId, position, rotation, margin, cornerRadius)
                    }
                } else {
                    val logMessage = StringLookup.StringDecryptor.decrypt("", "")
                    Logger.log(logMessage)
                    callback?.onCardAdShowFail(logMessage)
                }
            } else {
                val logMessage = StringLookup.StringDecryptor.decrypt("", "")
                callback?.onCardAdShowFail(logMessage)
                Logger.log(logMessage)
            }
        }
    }

    /**
     * Reports whether BillingManager holds a purchase for this name.
     */
    @JvmStatic
    fun isPlacementReady(placementName: String): Boolean {
        return BillingManager.hasPurchase(placementName)
    }

    /**
     * Starts an in-app purchase flow for the given name.
     */
    @JvmStatic
    fun showMediaBanner(activity: Activity, placementName: String) {
        BillingManager.purchaseInApp(activity, placementName)
    }

    /**
     * Reports whether BillingManager considers this name entitled.
     */
    @JvmStatic
    fun isMediaReady(placementName: String): Boolean {
        return BillingManager.isEntitled(placementName)
    }

    /**
     * Shows the loading dialog and then starts a subscription purchase flow for the name.
     */
    @JvmStatic
    fun showMediaAd(activity: Activity, placementName: String) {
        postShowDialog()
        BillingManager.purchaseSubscription(activity, placementName)
    }

    @JvmStatic
    fun vibrate(pattern: LongArray, repeat: Int) {
        // Vibration requires init, because it needs the stored application.
        if (!initialized) {
            Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            return
        }
        VibrationUtils.vibratePattern(application, pattern, repeat)
    }

    /**
     * Before start this only logs; afterwards it shows the banner with the given value on the main
     * thread and tracks a banner-show event.
     */
    @JvmStatic
    fun setCardCount(count: Int) {
        val message = StringLookup.StringDecryptor.decrypt("", "")
        Logger.log(Logger.tag, message)
        if (started) {
            AppRuntime.runOnMain {
                setCardSlot(count)
            }
        }
    }

    private fun setCardSlot(count: Int) {
        AdDisplayManager.showBanner(count)
        ThinkingTracker.trackCodeEvent(AdEventType.BANNER_SHOW)
    }

    /**
     * Requires init and a live activity; when the soft reference has been cleared, nothing is
     * shared and no error is raised.
     */
    @JvmStatic
    fun share(title: String, message: String, method: ShareMethod) {
        if (!initialized) {
            Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            return
        }
        val current = currentActivity.get()
        if (current != null) {
            ShareHelper.share(current, title, message, method)
        }
    }

    /**
     * Forwards the host activity's pause to IronSource; the host calls this from its own
     * lifecycle.
     */
    @JvmStatic
    fun pauseIronSource(activity: Activity) {
        IronSource.onPause(activity)
    }

    /**
     * Forwards the host activity's resume to IronSource.
     */
    @JvmStatic
    fun resumeIronSource(activity: Activity) {
        IronSource.onResume(activity)
    }

    /**
     * Stores the intent and, after 1.8 seconds on the main handler, requests the startup
     * permission; the Runnable keeps the activity referenced until then.
     */
    @JvmStatic
    fun scheduleIntent(activity: Activity, intent: Intent) {
        pendingIntent = intent
        val task = Runnable { requestStartupPermission(activity) }
        AppRuntime.mainHandler.postDelayed(task, 1800L)
    }

    private fun requestStartupPermission(activity: Activity) {
        // Skips all work if the activity was destroyed during the delay.
        if (activity.isDestroyed) return
        // Fetches the messaging token without notifying the host; only a failure is logged.
        ensureFcmToken(false)
        // The runtime permission is requested only on Android 13 and later, and only while it is
        // not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, StringLookup.StringDecryptor.decrypt("", "")) != PackageManager.PERMISSION_GRANTED) {
                val reqCode = PERMISSION_REQUEST_CODE
                ActivityCompat.requestPermissions(activity, arrayOf(StringLookup.StringDecryptor.decrypt("", "")), reqCode)
            }
        }
    }

    /**
     * Asynchronous: the listener runs when the token task finishes. With notifyCallback false,
     * success is ignored and failure is only logged; with true, the host gets the token or the
     * exception message, if a callback is set.
     */
    @JvmStatic
    fun ensureFcmToken(notifyCallback: Boolean) {
        Firebase.messaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                val logMessage = StringLookup.StringDecryptor.decrypt("", "")
                Logger.log(logMessage + task.exception)
                if (notifyCallback) {
                    val back = callback
                    if (back != null) {
                        val exception = task.exception
                        back.onFCMTokenCallBack(false, null, exception?.message)
                    }
                }
            } else {
                val token = task.result
                if (notifyCallback) {
                    val back = callback
                    if (back != null) {
                        back.onFCMTokenCallBack(true, token, null)
                    }
                }
            }
        }
    }

    /**
     * Only results carrying this object's request code are handled, and only the first grant
     * result is checked; the outcome is logged, not acted on.
     */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (PERMISSION_REQUEST_CODE == requestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            } else {
                Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
            }
        }
    }

    /**
     * Every activity result goes to the Facebook callback manager, when one exists, and then to
     * ShareHelper, whichever of them started the request.
     */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val facebookCallback = FacebookLogin.getCallbackManager()
        facebookCallback?.onActivityResult(requestCode, resultCode, data)

        ShareHelper.handleActivityResult(requestCode, resultCode, data)

    }

    /**
     * Waits for the attribution; when it runs out, onAdjustTimeout() is called.
     */
    class AdTimer : CountDownTimer(10000L, 1000L) {
        /**
         * Ticks are ignored; only the end of the ten-second countdown matters.
         */
        override fun onTick(millisUntilFinished: Long) {}
        /**
         * Marks the wait as expired, so a later attribution still updates analytics but no longer
         * notifies the host or shows the splash.
         */
        override fun onFinish() {
            onAdjustTimeout()
        }
    }

    /**
     * Forwards activity resume and pause events to Adjust.
     */
    class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        /**
         * Resume and pause are the only events Adjust needs; the other callbacks are left empty.
         */
        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
