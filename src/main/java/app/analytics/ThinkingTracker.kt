/*
 * Sends analytics events and user properties to ThinkingAnalytics. init builds the shared instance
 * from a ThinkingConfig and sets enabled. Every tracking method then checks enabled, puts its
 * arguments into a JSONObject and passes it to track through getSdk. getSdk can run init itself
 * from the stored config when no instance exists yet, so the first tracking call may start the
 * SDK. The AdEventType methods share one switch and differ only in their defaults and in which
 * kinds carry properties. A JSONException while building properties is printed, not thrown.
 */
package app.analytics

import adconfig.AdConfigLoader
import android.app.Application
import android.text.TextUtils
import app.billing.BillingManager
import ads.AdContext
import cn.thinkingdata.android.TDConfig
import cn.thinkingdata.android.ThinkingAnalyticsSDK
import cn.thinkingdata.android.ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK
import cn.thinkingdata.android.ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH
import cn.thinkingdata.android.ThinkingAnalyticsSDK.AutoTrackEventType.APP_END
import cn.thinkingdata.android.ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL
import cn.thinkingdata.android.ThinkingAnalyticsSDK.AutoTrackEventType.APP_START
import cn.thinkingdata.android.ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN
import com.example.ad_lib.sdk.bean.ThinkingConfig
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

object ThinkingTracker {

    /**
     * Set through setAppStartTime and subtracted by trackElapsedTimeEvent from the current time;
     * while it is still 0, the elapsed value is the full epoch time in milliseconds.
     */
    @JvmField
    var appStartTime: Long = 0

    /**
     * True only after init has accepted a config. Every tracking method returns early while it is
     * false, and getSdk then hides sdk.
     */
    @JvmField
    var enabled: Boolean = false

    /**
     * The shared instance created by init; it stays null while no valid config has been given.
     */
    @JvmField
    var sdk: ThinkingAnalyticsSDK? = null

    /**
     * Both outcomes end in AdContext.onSdkReady, so the SDK's start goes on whether tracking ends
     * up on or off.
     */
    fun init(application: Application, config: ThinkingConfig?) {
        if (config == null ||
            TextUtils.isEmpty(config.app_id) ||
            TextUtils.isEmpty(config.server_url)
        ) {
            // A null config, or an empty app_id or server_url, turns tracking off and leaves sdk
            // as it was.
            enabled = false
            Logger.log(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                )
            )
            AdContext.onSdkReady()
            return
        }
        // Set before the calls below, because each of them returns at once while enabled is false.
        enabled = true

        // Surrounding whitespace is dropped, e.g. " abc " becomes "abc".
        val appId = config.app_id.trim()
        val serverUrl = config.server_url.trim()
        val tdConfig = TDConfig.getInstance(application, appId, serverUrl).apply {
            setDefaultTimeZone(
                TimeZone.getTimeZone(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    )
                )
            )
            setMode(TDConfig.ModeEnum.NORMAL)
        }
        // Once this is set, getSdk finds an instance and does not run init again, so the helper
        // calls below do not recurse.
        sdk = ThinkingAnalyticsSDK.sharedInstance(tdConfig)

        Logger.log(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            )
        )
        // The first event after setup, carrying the time since appStartTime.
        trackElapsedTimeEvent(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            )
        )
        enableTrackLog()
        // Calibrates the SDK's clock against the device time at this moment.
        ThinkingAnalyticsSDK.calibrateTime(System.currentTimeMillis())
        loginStoredUser()
        sdk?.enableThirdPartySharing(4)
        // Reported only after the instance exists, logging is set and the stored user is logged
        // in.
        AdContext.onSdkReady()

        // Registered last, so the events sent earlier in init carry no time zone properties; every
        // later event gets them computed afresh when it is tracked.
        sdk?.setDynamicSuperPropertiesTracker { getTimeZoneProperties() }
    }

    /**
     * Turns on the SDK's automatic install, start, crash, end, screen view and click events; does
     * nothing while tracking is off.
     */
    fun enableAutoTrack() {
        if (!enabled) return
        val events = ArrayList<ThinkingAnalyticsSDK.AutoTrackEventType>().apply {
            add(APP_INSTALL)
            add(APP_START)
            add(APP_CRASH)
            add(APP_END)
            add(APP_VIEW_SCREEN)
            add(APP_CLICK)
        }
        getSdk()?.enableAutoTrack(events)
    }

    /**
     * Same as enableAutoTrack.
     */
    fun start() = enableAutoTrack()

    /**
     * Returns null while tracking is off, even if an instance exists.
     */
    fun getSdk(): ThinkingAnalyticsSDK? {
        // Initialize lazily from the stored SDK config if init() has not run yet
        if (sdk == null) {
            // With no instance, the stored config's thConfig is passed to init. When there is no
            // config, sdk stays null and every later call tries again.
            val preset = AdContext.loadConfig()?.thConfig
            preset?.let { init(AdContext.application, it) }
        }
        return if (enabled) sdk else null
    }

    /**
     * Builds the dynamic super properties: one entry holding the default time zone's short
     * standard-time name, e.g. PST for America/Los_Angeles in an English locale. On a
     * JSONException the object comes back empty.
     */
    fun getTimeZoneProperties(): JSONObject {
        val props = JSONObject()
        try {
            val timeZone = TimeZone.getDefault()
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), timeZone.getDisplayName(false, TimeZone.SHORT)
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return props
    }

    /**
     * Tracks one event with no properties.
     */
    fun trackInitEvent() {
        if (!enabled) return
        val props = JSONObject()
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Logs the SDK in with the stored advertising ID; a null or empty ID skips the login.
     */
    fun loginStoredUser() {
        if (!enabled) return
        val id = AdIdHolder.loadAdvertisingId()
        if (!TextUtils.isEmpty(id)) {
            getSdk()?.login(id)
        }
    }

    /**
     * user_setOnce sets the property only if the user does not have it yet.
     */
    fun setUserOnceProperty(value: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringLookup.StringDecryptor.decrypt("", ""), value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.user_setOnce(props)
    }

    /**
     * pageStatus defaults to 2. Impression and page-status events put adType and adId, transaction
     * and coin-change events put amount, the status kinds put pageStatus, and show and click send
     * no properties. JSONObject.put removes a key given null instead of storing it, so for example
     * adType null sends only adId.
     */
    fun trackTypedEvent(
        eventType: AdEventType,
        amount: Float?,
        adType: Int?,
        adId: String?,
        pageStatus: Int? = 2
    ) {
        if (!enabled) return
        val props = JSONObject()
        try {
            when (eventType) {
                // Here track sits inside the try, so a failing put skips the whole event; a NaN or
                // infinite amount makes put throw.
                AdEventType.ON_AD_SHOW -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                // EXPOSE and ON_AD_IMPRESSION land here with adType and adId.
                AdEventType.ON_AD_IMPRESSION -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adType
                    )
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adId
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                // SHOW_REVENUE lands here, so revenue goes out as amount.
                AdEventType.SUBS_TRANSACTION -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), amount
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.COIN_CHANGE -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), amount
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.ON_AD_CLICK -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                // SUBS_STATUS, AD_FLOW, AD_SHOW_STATUS and AD_STATUS all send pageStatus, which is
                // 2 when the caller passes nothing.
                AdEventType.SUBS_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                // Every error alias lands here, so errors carry only adType and adId, with no code
                // or message.
                AdEventType.SUBS_PAGE_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adType
                    )
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adId
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.AD_FLOW -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.AD_SHOW_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.AD_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Same switch as trackTypedEvent, but pageStatus has no default and must be passed, even if
     * only as null.
     */
    fun trackTypedEventLite(
        eventType: AdEventType,
        amount: Float?,
        adType: Int?,
        adId: String?,
        pageStatus: Int?
    ) {
        if (!enabled) return
        val props = JSONObject()
        try {
            when (eventType) {
                AdEventType.ON_AD_SHOW -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.ON_AD_IMPRESSION -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adType
                    )
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adId
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.SUBS_TRANSACTION -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), amount
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.COIN_CHANGE -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), amount
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.ON_AD_CLICK -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.SUBS_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.SUBS_PAGE_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adType
                    )
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adId
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.AD_FLOW -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.AD_SHOW_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.AD_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the tag together with the milliseconds since appStartTime, e.g. a start of 1,000 and a
     * current time of 4,500 give 3,500.
     */
    fun trackElapsedTimeEvent(tag: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), tag
            )
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), System.currentTimeMillis() - appStartTime
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // track sits outside the try, here and in the single-event methods below, so the event
        // still goes out when a put fails, carrying only the properties added before the failure.
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }


    /**
     * Defaults amount and adType to 0, pageStatus to 4, and adId to the string StringDecryptor
     * returns. Unlike trackTypedEvent, AD_FLOW, AD_SHOW_STATUS and AD_STATUS send no properties
     * here, so pageStatus only reaches SUBS_STATUS.
     */
    fun trackTypedEventStrict(
        eventType: AdEventType,
        amount: Float? = 0.0f,
        adType: Int? = 0,
        adId: String? = StringLookup.StringDecryptor.decrypt(
            "",
            ""
        ),
        pageStatus: Int? = 4
    ) {
        if (!enabled) return
        val props = JSONObject()
        try {
            when (eventType) {
                AdEventType.ON_AD_SHOW -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.ON_AD_IMPRESSION -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adType
                    )
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adId
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.SUBS_TRANSACTION -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), amount
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.COIN_CHANGE -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), amount
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.ON_AD_CLICK -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.SUBS_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.SUBS_PAGE_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adType
                    )
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adId
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                // These three status kinds send an empty property object in this variant.
                AdEventType.AD_FLOW -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.AD_SHOW_STATUS -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.AD_STATUS -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Lite variant with pageStatus fixed at 1.
     */
    fun trackTypedEventDefaultOne(
        eventType: AdEventType,
        amount: Float?,
        adType: Int?,
        adId: String?
    ) = trackTypedEventLite(eventType, amount, adType, adId, 1)

    /**
     * Full variant with pageStatus fixed at 2.
     */
    fun trackTypedEventDefaultTwo(
        eventType: AdEventType,
        amount: Float?,
        adType: Int?,
        adId: String?
    ) = trackTypedEvent(eventType, amount, adType, adId, 2)

    /**
     * Every argument defaults to null, so any field not passed is left out. AD_FLOW,
     * AD_SHOW_STATUS and AD_STATUS send no properties, so only SUBS_STATUS uses pageStatus.
     * AdMobPlatform.trackRevenue calls this with SHOW_REVENUE and an amount only.
     */
    fun trackTypedEventPlain(
        eventType: AdEventType,
        amount: Float? = null,
        adType: Int? = null,
        adId: String? = null,
        pageStatus: Int? = null
    ) {
        if (!enabled) return
        val props = JSONObject()
        try {
            when (eventType) {
                AdEventType.ON_AD_SHOW -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.ON_AD_IMPRESSION -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adType
                    )
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adId
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.SUBS_TRANSACTION -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), amount
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.COIN_CHANGE -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), amount
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.ON_AD_CLICK -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.SUBS_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), pageStatus
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.SUBS_PAGE_STATUS -> {
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adType
                    )
                    props.put(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), adId
                    )
                    getSdk()?.track(
                        StringLookup.StringDecryptor.decrypt(
                            "",
                            ""
                        ), props
                    )
                }

                AdEventType.AD_FLOW -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.AD_SHOW_STATUS -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.AD_STATUS -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    /**
     * Returns an empty string while tracking is off or no instance exists.
     */
    fun formatTime(date: Date): String = getSdk()?.getTimeString(date) ?: ""

    /**
     * Only ON_AD_SHOW, SUBS_STATUS and AD_STATUS send an event, each without properties; every
     * other kind is ignored.
     */
    fun trackEventByCategory(category: AdEventType) {
        if (!enabled) return
        val props = JSONObject()
        try {
            when (category) {
                AdEventType.ON_AD_SHOW -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.SUBS_STATUS -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                AdEventType.AD_STATUS -> getSdk()?.track(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), props
                )

                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * This Int overload is unrelated to the enum one and forwards to trackIntEvent.
     */
    fun trackEventByCategory(category: Int) = trackIntEvent(category)

    /**
     * Alias of the enum trackEventByCategory.
     */
    fun trackCodeEvent(category: AdEventType) = trackEventByCategory(category)

    /**
     * Adds the product's price only when BillingManager's map holds productId as a key; a key
     * mapped to null adds nothing, because put removes null values. A NaN or infinite value makes
     * put throw before eventKey is added.
     */
    fun trackMappedEvent(value: Double, productType: Int, productId: String, eventKey: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), productType
            )
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), value
            )
            props.put(StringLookup.StringDecryptor.decrypt("", ""), eventKey)

            val priceMap = BillingManager.getPrices()
            if (priceMap.containsKey(productId)) {
                val priceStr = priceMap[productId]
                props.put(
                    StringLookup.StringDecryptor.decrypt(
                        "",
                        ""
                    ), priceStr
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Sends two strings under two keys in one event.
     */
    fun trackTwoStringEvent(first: String, second: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), first
            )
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), second
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Puts code, placement, value and ad type in that order. A NaN or infinite numericValue makes
     * put throw, so the event then goes out without adType.
     */
    fun trackNumericWithName(
        numericValue: Double,
        codeInt: Int,
        placement: String,
        adType: String
    ) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), codeInt
            )
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), placement
            )
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), numericValue
            )
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), adType
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Sends three strings in the order given, each under its own key, in one event.
     */
    fun trackThreeStringEvent(first: String, second: String, third: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), first
            )
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), second
            )
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), third
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Sends a name and a message as two properties of one event.
     */
    fun trackStringPairEvent(keyName: String, keyMessage: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt("", ""),
                keyName
            )
            props.put(
                StringLookup.StringDecryptor.decrypt("", ""),
                keyMessage
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Sends message with the fixed code 999999 in a property of its own.
     */
    fun trackErrorEvent(message: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt("", ""),
                999999
            )
            props.put(
                StringLookup.StringDecryptor.decrypt("", ""),
                message
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Same as trackErrorEvent.
     */
    fun trackCardShowFail(message: String) = trackErrorEvent(message)

    /**
     * Like trackErrorEvent, but the caller chooses the code.
     */
    fun trackCodeAndMessage(codeId: Int, messageText: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), codeId
            )
            props.put(
                StringLookup.StringDecryptor.decrypt("", ""),
                messageText
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * trackElapsedTimeEvent reads this value, including in the event init sends, so setting it
     * after init leaves that first value counted from 0.
     */
    fun setAppStartTime(time: Long) {
        appStartTime = time
    }

    /**
     * Sends one string property in one event.
     */
    fun trackStringProperty(cpFlag: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), cpFlag
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Set-once user property with the same shape as setUserOnceProperty.
     */
    fun setUserOnceValue(value: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), value
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.user_setOnce(props)
    }

    /**
     * Passes the caller's JSONObject straight to user_setOnce without adding anything.
     */
    fun trackUserProperty(props: JSONObject) {
        if (!enabled) return
        getSdk()?.user_setOnce(props)
    }

    /**
     * Sends one string label in one event.
     */
    fun trackStringEvent(label: String) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(StringLookup.StringDecryptor.decrypt("", ""), label)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * trackIntProperty, trackCountEvent, trackIntValue and trackIntEvent share one shape: a single
     * Int property sent in a single event.
     */
    fun trackIntProperty(code: Int) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), code
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    fun trackCountEvent(count: Int) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), count
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    fun trackIntValue(pid: Int) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), pid
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Also reached through trackEventByCategory(Int).
     */
    fun trackIntEvent(value: Int) {
        if (!enabled) return
        val props = JSONObject()
        try {
            props.put(
                StringLookup.StringDecryptor.decrypt(
                    "",
                    ""
                ), value
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track(
            StringLookup.StringDecryptor.decrypt(
                "",
                ""
            ), props
        )
    }

    /**
     * Logging turns on in debug mode or when the remote logSwitch is 1, and otherwise is
     * explicitly turned off.
     */
    fun enableTrackLog() {
        if (!enabled) return
        // SDK logging is on for debug builds or when the remote config asks for it
        val enableLog = AdContext.debugMode || AdConfigLoader.logSwitch == 1
        ThinkingAnalyticsSDK.enableTrackLog(enableLog)
    }
}
