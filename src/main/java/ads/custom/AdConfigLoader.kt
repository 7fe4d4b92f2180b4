/*
 * Fetches a per-app custom ad configuration over HTTP and keeps it in this singleton for other
 * code to read. loadConfig builds the URL from the trimmed app name in AdContext's request config,
 * enqueues the request on the shared client, and on a 200 response parses the body into
 * customConfig and stamps lastLoadTime. Network failures reschedule loadConfig with exponential
 * backoff counted in retryCount. getCustomAds and getAdPrivacy only read customConfig, so they
 * return null until a load has succeeded.
 */
package ads.custom

import ads.AdContext
import app.analytics.InfoJsonMapper
import app.analytics.Logger
import app.analytics.AppRuntime
import app.network.NetworkMonitor
import StringLookup.StringDecryptor as StringLookup
import com.example.ad_lib.sdk.bean.CustomAdConfig
import com.example.ad_lib.sdk.bean.CustomConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

object AdConfigLoader {

    var customConfig: CustomConfig? = null
    var lastLoadTime: Long = 0
    /**
     * Count of consecutive network failures, held as a Double so it feeds pow directly; it is
     * reset to zero on a 200 response.
     */
    var retryCount = 0.0
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    @JvmStatic
    fun getCustomAds(): List<CustomAdConfig>? {
        // Ads are returned only while online and with a non-empty list; every other case falls
        // through to null.
        if (NetworkMonitor.isConnected()) {
            Logger.log(Logger.tag, StringLookup.decode("", ""))
            if (!customConfig?.adCustomList.isNullOrEmpty()) {
                return customConfig?.adCustomList
            }
        }
        Logger.log(Logger.tag, StringLookup.decode("", ""))
        return null
    }

    @JvmStatic
    fun getAdPrivacy(): String? {
        return customConfig?.adPrivacy
    }

    @JvmStatic
    fun loadConfig() {
        // Skips the request while a cached config is younger than 30 minutes (1,800,000 ms); with
        // no config yet, it always fetches.
        if (customConfig != null && System.currentTimeMillis() - lastLoadTime < 1000 * 60 * 30) {
            return
        }
        val requestConfig = AdContext.loadConfig()?.requestConfig
        if (requestConfig != null) {
            val appName: String = requestConfig.app_name.trim()
            val requestConfigUrl =
                StringLookup.decode("", "") + appName + StringLookup.decode("", "")
            val request = Request.Builder()
                .url(requestConfigUrl)
                .get()
                .build()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Incremented before the delay is computed, so the first failure waits 2 s,
                    // then 4, 8, 16 and 32 s; from the sixth failure on the exponent stays at 6,
                    // giving 64 s.
                    retryCount++
                    // 指数退避重试，最长 64 秒
                    val delay = TimeUnit.SECONDS.toMillis(
                        2.0.pow(min(6.0, retryCount)).toLong()
                    )
                    AppRuntime.handler.postDelayed({ loadConfig() }, delay)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    if (response.code != 200) {
                        response.close()
                        return
                    }
                    retryCount = 0.0
                    val bytes = response.body?.bytes()
                    if (bytes != null) {
                        lastLoadTime = System.currentTimeMillis()
                        customConfig = InfoJsonMapper
                            .fromJson(String(bytes), CustomConfig::class.java)

                        val packageName = AdContext.application.packageName
                        (customConfig?.adCustomList as? MutableList<CustomAdConfig>)?.removeIf { it.packName == packageName }
                        Logger.log(StringLookup.decode("", "") +  customConfig)
                    }
                }
            })
        } else {
            Logger.log(StringLookup.decode("", ""))
        }
    }
}
