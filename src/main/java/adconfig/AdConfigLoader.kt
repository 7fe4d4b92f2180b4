/*
 * Loads ad-slot configuration (floor-price beans, weighted promotion beans and several integer ID
 * lists) from a JSON document and keeps the parsed results in process-wide fields of a singleton.
 * The JSON comes first from a bundled asset, which is read once and cached in configJson. A remote
 * fetch over OkHttp can replace it: on an HTTP 200 the loader stores one nested object of the
 * response and re-runs every parser against it, falling back to the asset when that object is
 * missing. Getters parse lazily from the cached JSON while their field is still unset. Fetching is
 * guarded by a busy flag and a 30-minute throttle, and failures retry with exponential backoff on
 * the app handler.
 */
package adconfig

import ads.AdContext

import app.analytics.AppRuntime
import app.analytics.InfoJsonMapper
import app.analytics.Logger
import app.analytics.ThinkingTracker

import StringLookup.StringDecryptor

import com.example.ad_lib.sdk.bean.NativeIdBean
import com.example.ad_lib.sdk.bean.NativeIdList
import com.example.ad_lib.sdk.bean.PromotionBean
import com.example.ad_lib.sdk.bean.PromotionWeightList
import com.example.ad_lib.sdk.bean.SplashIdBean
import com.example.ad_lib.sdk.bean.SplashIdList

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.comparisons.compareValues
import kotlin.math.min

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

object AdConfigLoader {
    /**
     * Parsed results; each is null until its parser succeeds, and a parser that throws leaves the
     * previous list in place.
     */
    @JvmField var splashBeans: ArrayList<SplashIdBean>? = null
    @JvmField var promotionBeans: ArrayList<PromotionBean>? = null
    @JvmField var nativeIdBeans: ArrayList<NativeIdBean>? = null
    @JvmField var interstitialIds: ArrayList<Int>? = null
    @JvmField var rewardIds: ArrayList<Int>? = null
    @JvmField var bannerIds: ArrayList<Int>? = null

    @JvmField var idList: ArrayList<Int>? = null
    @JvmField var slotIds: ArrayList<Int>? = null
    @JvmField var interstitialRules: ArrayList<Int>? = null

    /**
     * Cached JSON text that the getters read. Null means not loaded yet, so readConfigAsset reads
     * the asset only while it is null; a failed remote extraction resets it to null to force that
     * reread.
     */
    @JvmField var configJson: String? = null
    /**
     * The defaults 1 and 0 are restored by applyRetrySettings when its key is missing or not an
     * integer.
     */
    @JvmField var refreshSeconds = 1
    @JvmField var logSwitch = 0

    /**
     * The connect, write and read phases are each capped at 5 seconds and the whole call at 10
     * seconds, so a stalled request ends in onFailure and enters the backoff path.
     */
    @JvmField val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * Time of the last HTTP 200, in epoch milliseconds; the initial 0 lets the first fetchConfig
     * pass the 30-minute check. Only a successful response updates it, so failures and other
     * status codes do not start the throttle window.
     */
    @JvmField var lastFetchTime: Long = 0L
    /**
     * Number of consecutive failures, used as the backoff exponent; reset to 0 on HTTP 200.
     */
    @JvmField var retryBackoff: Double = 0.0
    /**
     * True while a request is pending. It is cleared by stopFetching on each early return and in
     * both callbacks, so a second call made in the meantime returns immediately.
     */
    @JvmField var fetching: Boolean = false

    /**
     * The three bean getters treat an empty list like null and reparse the cached JSON, so they
     * retry on every call until a parse stores a non-empty list.
     */
    fun getPromotionBeans(): ArrayList<PromotionBean>? {
        if (promotionBeans.isNullOrEmpty()) {
            parsePromotionBeans(readConfigAsset())
        }
        return promotionBeans
    }

    fun getSplashBeans(): ArrayList<SplashIdBean>? {
        if (splashBeans.isNullOrEmpty()) {
            parseSplashBeans(readConfigAsset())
        }
        return splashBeans
    }

    fun getNativeBeans(): ArrayList<NativeIdBean>? {
        if (nativeIdBeans.isNullOrEmpty()) {
            parseNativeIdBeans(readConfigAsset())
        }
        return nativeIdBeans
    }

    /**
     * The integer-list getters check only for null, so an empty list produced from an empty JSON
     * array is kept and not reparsed.
     */
    fun getInterstitialIds(): ArrayList<Int>? {
        if (interstitialIds == null) {
            parseInterstitialIds(readConfigAsset())
        }
        return interstitialIds
    }

    fun getRewardIds(): ArrayList<Int>? {
        if (rewardIds == null) {
            parseRewardIds(readConfigAsset())
        }
        return rewardIds
    }

    fun getSplashRules(): ArrayList<Int>? {
        if (idList == null) {
            parseIdList(readConfigAsset())
        }
        return idList
    }

    fun getBannerIds(): ArrayList<Int>? {
        if (bannerIds == null) {
            parseBannerIds(readConfigAsset())
        }
        return bannerIds
    }

    fun getCardRules(): ArrayList<Int>? {
        if (slotIds == null) {
            parseSlotIds(readConfigAsset())
        }
        return slotIds
    }

    /**
     * Reads the bundled asset line by line and joins the lines without separators. If opening or
     * reading throws IOException, whatever was read so far, possibly nothing, is cached. Because
     * configJson is then non-null, the asset is not read again until something resets it to null.
     */
    fun readConfigAsset(): String? {
        if (configJson == null) {
            val sb = StringBuilder()
            try {
                val stream = AdContext.application.resources.assets.open(StringDecryptor.decrypt("", ""))
                val reader = InputStreamReader(stream)
                val br = BufferedReader(reader)
                var line: String?
                while (true) {
                    line = br.readLine()
                    if (line == null) break
                    sb.append(line)
                }
                br.close()
                reader.close()
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            configJson = sb.toString()
        }
        return configJson
    }

    /**
     * Reads two integer settings from the top-level object. Each is parsed separately, so a
     * missing or non-integer value resets only that setting to its default. The tracker log is
     * enabled after both, whatever their values, and a null or empty input returns before touching
     * either.
     */
    fun applyRetrySettings(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            refreshSeconds = JSONObject(json).getInt(StringDecryptor.decrypt("", ""))
        } catch (e: Exception) {
            refreshSeconds = 1
            e.printStackTrace()
        }
        try {
            logSwitch = JSONObject(json).getInt(StringDecryptor.decrypt("", ""))
        } catch (e: Exception) {
            logSwitch = 0
            e.printStackTrace()
        }
        ThinkingTracker.enableTrackLog()
    }

    /**
     * Requests remote configuration unless a request is in progress or the last success is under
     * 30 minutes old. Example: after a success at t ms, any call before t + 1,800,000 returns at
     * once.
     */
    fun fetchConfig() {
        if (fetching) return
        fetching = true
        // Refresh at most every 30 minutes
        if (System.currentTimeMillis() - lastFetchTime < 30 * 60 * 1000L) {
            fetching = false
            return
        }

        // A missing SDK config or request config clears the busy flag and ends without a request
        // or a retry.
        val sdkConfig = AdContext.loadConfig()
        val requestConfig = sdkConfig?.requestConfig ?: return stopFetching()

        // base is the URL prefix; each parameter is appended below as key, separator, value and
        // terminator.
        val base = StringDecryptor.decrypt("", "")
        val params: MutableMap<String, String> = HashMap()
        // The value is the app's versionName, or an empty string if the package lookup throws.
        params[StringDecryptor.decrypt("", "")] = run {
            val context = AdContext.application
            val packageManager = context.packageManager
            var value = ""
            try {
                val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                value = packageInfo.versionName
            } catch (e: Exception) {
                e.printStackTrace()
            }
            value
        }
        params[StringDecryptor.decrypt("", "")] = requestConfig.app_name.trim()
        // Logs the same two values just placed in params.
        Logger.log(StringDecryptor.decrypt("", "") + run {
            val context = AdContext.application
            val packageManager = context.packageManager
            var value = ""
            try {
                val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                value = packageInfo.versionName
            } catch (e: Exception) {
                e.printStackTrace()
            }
            value
        } + StringDecryptor.decrypt("", "") + requestConfig.app_name.trim())
        val sb = StringBuilder()
        sb.append(base + "?")
        // HashMap iteration order decides the order of parameters in the query string.
        if (!params.isEmpty()) {
            for (key in params.keys) {
                sb.append(key).append(StringDecryptor.decrypt("", "")).append(params[key]).append(StringDecryptor.decrypt("", ""))
            }
        }
        // Removes the final character, which is the last character of the terminator written after
        // the final pair; params is never empty here, so that character exists.
        sb.deleteCharAt(sb.length - 1)

        val url = sb.toString()
        val request = Request.Builder().url(url).get().build()
        // The call runs on an OkHttp worker thread, so both callbacks write the shared fields off
        // the main thread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.log(StringDecryptor.decrypt("", "") + e.message)
                stopFetching()
                // Increments the failure count, then waits 2^min(6, count) seconds: the first
                // failure waits 2 s, the third 8 s, and the sixth and every later one 64 s. The
                // retry goes through fetchConfig, so it still obeys the busy flag and the
                // throttle.
                setRetryBackoff(getRetryBackoff() + 1.0)
                // Exponential backoff, capped at 64 seconds
                val delayMs = TimeUnit.SECONDS.toMillis(Math.pow(2.0, min(6.0, getRetryBackoff())).toLong())
                AppRuntime.handler.postDelayed({
                    fetchConfig()
                }, delayMs)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, resp: Response) {
                stopFetching()
                // Only status 200 records the fetch time and resets the backoff. Other codes close
                // the response and schedule no retry, so the next fetchConfig call tries again at
                // once.
                if (resp.code == 200) {
                    setLastFetchTime(System.currentTimeMillis())
                    setRetryBackoff(0.0)
                    var json: String? = null
                    val bytes = resp.body?.bytes()
                    if (bytes != null) {
                        // Decodes the body with the platform default charset.
                        val raw = String(bytes)
                        try {
                            // Keeps only one nested object of the response; if the body is not
                            // JSON or lacks that key, json stays null.
                            json = JSONObject(raw).getJSONObject(StringDecryptor.decrypt("", "")).toString()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Storing null clears the cache, so readConfigAsset below reloads the
                        // bundled asset and the parsers then run on it instead of remote data.
                        setConfigJson(json)
                        val currentJson = getConfigJson()
                        if (currentJson.isNullOrEmpty()) {
                            readConfigAsset()
                        }
                        // Retry settings are applied first, then every parser runs on the same
                        // JSON. Each parser catches its own errors, so a malformed section leaves
                        // only its own field unchanged.
                        applyRetrySettings(getConfigJson())
                        loadInterstitialRules(getConfigJson())
                        loadIdList(getConfigJson())
                        loadSplashBeans(getConfigJson())
                        loadNativeBeans(getConfigJson())
                        loadSlotIds(getConfigJson())
                        loadBannerIds(getConfigJson())
                        loadPromotionBeans(getConfigJson())
                        loadInterstitialIds(getConfigJson())
                        loadRewardIds(getConfigJson())
                        Logger.log(StringDecryptor.decrypt("", "") + getConfigJson())
                    }
                } else resp.close()
            }
        })
    }

    /**
     * Aliases used by the fetch callback; each forwards its argument to the matching parser.
     */
    fun loadInterstitialRules(json: String?) = parseInterstitialRules(json)
    fun loadNativeBeans(json: String?) = parseNativeIdBeans(json)
    fun loadSplashBeans(json: String?) = parseSplashBeans(json)
    fun loadPromotionBeans(json: String?) = parsePromotionBeans(json)
    fun loadInterstitialIds(json: String?) = parseInterstitialIds(json)
    fun loadRewardIds(json: String?) = parseRewardIds(json)
    fun loadBannerIds(json: String?) = parseBannerIds(json)
    fun loadSlotIds(json: String?) = parseSlotIds(json)
    fun loadIdList(json: String?) = parseIdList(json)

    /**
     * Expects an array of two-element entries under the key. Each pair becomes a bean of (first
     * element as Float, second element), entries of any other size are skipped, and the result is
     * sorted ascending by floor price. Example: pairs [0.5, a] and [0.2, b] put b first. A null or
     * empty decoded list returns without changing nativeIdBeans.
     */
    fun parseNativeIdBeans(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val raw = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", "")).toString()
            val list = InfoJsonMapper.fromJson(raw, NativeIdList::class.java)
            if (list == null || list.isEmpty()) return
            val beans = java.util.ArrayList<NativeIdBean>()
            for (item in list) if (item.size == 2) beans.add(NativeIdBean(item[0].toFloat(), item[1]))
            beans.sortWith(java.util.Comparator { a, b -> compareValues(a.floorPrice, b.floorPrice) })
            nativeIdBeans = beans
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same pair layout and ascending floor-price ordering as parseNativeIdBeans, stored in
     * splashBeans.
     */
    fun parseSplashBeans(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val raw = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", "")).toString()
            val list = InfoJsonMapper.fromJson(raw, SplashIdList::class.java)
            if (list == null || list.isEmpty()) return
            val beans = java.util.ArrayList<SplashIdBean>()
            for (item in list) if (item.size == 2) beans.add(SplashIdBean(item[0].toFloat(), item[1]))
            beans.sortWith(java.util.Comparator { a, b -> compareValues(a.floorPrice, b.floorPrice) })
            splashBeans = beans
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies a JSON array of integers into idList. Each element must be an Integer: a value like
     * 1.5, "3" or one too large for Int makes the cast throw, and the catch keeps the previous
     * list. An empty array stores an empty list.
     */
    fun parseIdList(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val list = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", ""))
            val ids = java.util.ArrayList<Int>()
            for (i in 0 until list.length()) ids.add(list.get(i) as Int)
            idList = ids
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same integer-array parsing as parseIdList, stored in slotIds.
     */
    fun parseSlotIds(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val list = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", ""))
            val ids = java.util.ArrayList<Int>()
            for (i in 0 until list.length()) ids.add(list.get(i) as Int)
            slotIds = ids
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same integer-array parsing, stored in interstitialRules; a failure is discarded without
     * printing a stack trace.
     */
    fun parseInterstitialRules(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val list = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", ""))
            val ids = java.util.ArrayList<Int>()
            for (i in 0 until list.length()) ids.add(list.get(i) as Int)
            interstitialRules = ids
        } catch (e: Exception) {
        }
    }

    /**
     * Same integer-array parsing, stored in rewardIds.
     */
    fun parseRewardIds(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val list = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", ""))
            val ids = java.util.ArrayList<Int>()
            for (i in 0 until list.length()) ids.add(list.get(i) as Int)
            rewardIds = ids
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same integer-array parsing, stored in interstitialIds.
     */
    fun parseInterstitialIds(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val list = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", ""))
            val ids = java.util.ArrayList<Int>()
            for (i in 0 until list.length()) ids.add(list.get(i) as Int)
            interstitialIds = ids
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same integer-array parsing, stored in bannerIds.
     */
    fun parseBannerIds(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val list = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", ""))
            val ids = java.util.ArrayList<Int>()
            for (i in 0 until list.length()) ids.add(list.get(i) as Int)
            bannerIds = ids
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pairs become (first element as Double weight, second element) and are sorted ascending by
     * weight; for example, weights 3 and 1 put the weight-1 bean first.
     */
    fun parsePromotionBeans(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val raw = JSONObject(json).getJSONArray(StringDecryptor.decrypt("", "")).toString()
            val list = InfoJsonMapper.fromJson(raw, PromotionWeightList::class.java)
            if (list == null || list.isEmpty()) return
            val beans = java.util.ArrayList<PromotionBean>()
            for (item in list) if (item.size == 2) beans.add(PromotionBean(item[0].toDouble(), item[1]))
            beans.sortWith(java.util.Comparator { a, b -> compareValues(a.weight, b.weight) })
            promotionBeans = beans
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getConfigJson(): String? {
        return configJson
    }

    fun setConfigJson(json: String?) {
        configJson = json
    }

    /**
     * Holds the value set by applyRetrySettings, or its default of 1.
     */
    fun getRefreshSeconds(): Int {
        return refreshSeconds
    }

    fun getLogSwitch(): Int {
        return logSwitch
    }

    fun setLastFetchTime(value: Long) {
        lastFetchTime = value
    }

    fun getRetryBackoff(): Double {
        return retryBackoff
    }

    fun setRetryBackoff(value: Double) {
        retryBackoff = value
    }

    /**
     * Clears the busy flag and returns Unit, which lets fetchConfig write return stopFetching().
     */
    fun stopFetching() {
        fetching = false
    }
}
