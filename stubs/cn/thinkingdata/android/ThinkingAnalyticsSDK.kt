// Stand-in for the analytics SDK's ThinkingAnalyticsSDK: a small working tracker that POSTs each event and user property as JSON to the configured server URL.
package cn.thinkingdata.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class ThinkingAnalyticsSDK private constructor(private val config: TDConfig) {

    enum class AutoTrackEventType { APP_INSTALL, APP_START, APP_CRASH, APP_END, APP_VIEW_SCREEN, APP_CLICK }

    fun interface DynamicSuperPropertiesTracker {
        fun getDynamicSuperProperties(): JSONObject
    }

    private val prefs = config.context.getSharedPreferences(PREFS + config.appId, Context.MODE_PRIVATE)
    private val distinctId: String = prefs.getString(KEY_DISTINCT_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DISTINCT_ID, it).apply() }

    @Volatile
    private var accountId: String? = null

    @Volatile
    private var superProperties: DynamicSuperPropertiesTracker? = null

    /** Third-party sharing types asked for; there is no third-party SDK to share with, so they are only kept. */
    @Volatile
    var thirdPartySharing: Int = 0
        private set

    fun login(accountId: String?) {
        this.accountId = accountId
    }

    fun enableThirdPartySharing(types: Int) {
        thirdPartySharing = thirdPartySharing or types
    }

    fun setDynamicSuperPropertiesTracker(tracker: DynamicSuperPropertiesTracker) {
        superProperties = tracker
    }

    fun getTimeString(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply { timeZone = config.timeZone }.format(date)

    fun track(eventName: String, properties: JSONObject?) {
        send(TYPE_TRACK, eventName, properties, false)
    }

    fun user_setOnce(properties: JSONObject) {
        send(TYPE_USER_SET_ONCE, null, properties, false)
    }

    /** Start, end and screen views from activity lifecycles, install on first run, crash from the uncaught-exception handler; clicks are not tracked (no view instrumentation). */
    fun enableAutoTrack(types: List<AutoTrackEventType>) {
        if (AutoTrackEventType.APP_INSTALL in types && !prefs.getBoolean(KEY_INSTALLED, false)) {
            prefs.edit().putBoolean(KEY_INSTALLED, true).apply()
            track(eventNameOf(AutoTrackEventType.APP_INSTALL), null)
        }
        if (AutoTrackEventType.APP_CRASH in types) {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                val props = JSONObject().put(KEY_CRASH_REASON, Log.getStackTraceString(error))
                send(TYPE_TRACK, eventNameOf(AutoTrackEventType.APP_CRASH), props, true)
                previous?.uncaughtException(thread, error)
            }
        }
        val application = config.context as? Application ?: return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0 && AutoTrackEventType.APP_START in types) {
                    track(eventNameOf(AutoTrackEventType.APP_START), null)
                }
            }
            override fun onActivityStopped(activity: Activity) {
                if (--started == 0 && AutoTrackEventType.APP_END in types) {
                    track(eventNameOf(AutoTrackEventType.APP_END), null)
                }
            }
            override fun onActivityResumed(activity: Activity) {
                if (AutoTrackEventType.APP_VIEW_SCREEN in types) {
                    track(eventNameOf(AutoTrackEventType.APP_VIEW_SCREEN), JSONObject().put(KEY_SCREEN, activity.javaClass.name))
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Gives names such as app_start, whereas the ThinkingData SDK names its auto-tracked events
     * ta_app_start, ta_app_view and the like.
     */
    private fun eventNameOf(type: AutoTrackEventType): String = type.name.lowercase(Locale.US)

    /** Builds the JSON of one record and POSTs it off the main thread (waiting up to 3 s when [wait], as for a crash). */
    private fun send(type: String, eventName: String?, properties: JSONObject?, wait: Boolean) {
        val now = System.currentTimeMillis() + timeOffset
        val props = JSONObject()
        if (type == TYPE_TRACK) {
            superProperties?.getDynamicSuperProperties()?.let { copy(it, props) }
        }
        properties?.let { copy(it, props) }
        // Keys here have no # prefix, whereas ThinkingData records use keys such as #type,
        // #event_name, #time and #distinct_id.
        val record = JSONObject()
            .put("app_id", config.appId)
            .put("type", type)
            .put("event", eventName)
            .put("time", getTimeString(Date(now)))
            .put("zone_offset", config.timeZone.getOffset(now) / 3_600_000.0)
            .put("distinct_id", distinctId)
            .put("account_id", accountId)
            .put("properties", props)
        if (logEnabled) Log.d(TAG, record.toString())
        val request = try {
            Request.Builder().url(config.serverUrl).post(record.toString().toRequestBody(JSON)).build()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "cannot send to server url '${config.serverUrl}': ${e.message}")
            return
        }
        val call = client.newCall(request)
        if (wait) {
            Thread { runCatching { call.execute().close() } }.apply { start(); join(3_000) }
            return
        }
        // Each record is sent at once and dropped if the send fails, whereas the ThinkingData SDK
        // stores events locally and uploads them in batches.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (logEnabled) Log.w(TAG, "send failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                if (logEnabled) Log.d(TAG, "sent: HTTP ${response.code}")
                response.close()
            }
        })
    }

    private fun copy(from: JSONObject, to: JSONObject) {
        for (key in from.keys()) to.put(key, from.get(key))
    }

    companion object {
        private const val TAG = "AnalyticsStandIn"
        private const val PREFS = "analytics_stand_in_"
        private const val KEY_DISTINCT_ID = "distinct_id"
        private const val KEY_INSTALLED = "installed"
        private const val KEY_CRASH_REASON = "reason"
        private const val KEY_SCREEN = "screen"
        private const val TYPE_TRACK = "track"
        private const val TYPE_USER_SET_ONCE = "user_setOnce"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val client = OkHttpClient()

        @Volatile
        private var timeOffset = 0L

        @Volatile
        private var logEnabled = false

        @JvmStatic
        fun sharedInstance(config: TDConfig): ThinkingAnalyticsSDK = ThinkingAnalyticsSDK(config)

        /** Sets the current time to [timestamp]: later records are stamped relative to it. */
        @JvmStatic
        fun calibrateTime(timestamp: Long) {
            timeOffset = timestamp - System.currentTimeMillis()
        }

        @JvmStatic
        fun enableTrackLog(enable: Boolean) {
            logEnabled = enable
        }
    }
}
