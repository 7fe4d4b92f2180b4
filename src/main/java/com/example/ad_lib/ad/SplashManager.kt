/*
 * Shows one app-open ad per return to the foreground. init registers the object as a process
 * lifecycle observer, so every ON_START bumps a stored launch counter after 300 ms and calls
 * showSplash. showSplash checks the ad-free state, both block flags and a four- or five-value rule
 * list from config, then calls requestSplash. requestSplash shows the cached loader if it is
 * ready, otherwise it calls loadSplash(true); the load callback then calls requestSplash again
 * through reloadWithPlacement while the loading flag is set. All state lives in the object's
 * fields and is shared by these paths and by the ad callbacks, which update the block flag and the
 * persisted show count and forward show and close events to AdContext.callback.
 */
package com.example.ad_lib.ad

import StringLookup.StringDecryptor
import adconfig.AdConfigLoader
import ad.sdk.AdMobPlatform
import ad.sdk.AppOpenAdLoader
import app.ads.AdRetryScheduler
import app.ads.AdTypeCodes
import ads.AdContext
import app.ads.listener.AdCallback
import app.ads.listener.AdLoaderBase
import app.analytics.AdEventType
import app.analytics.AdPrefs
import app.analytics.Logger
import app.analytics.ThinkingTracker
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.adjust.sdk.Adjust
import com.example.ad_lib.sdk.bean.SplashIdBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A process-wide singleton, so every field below keeps its value across foreground cycles for the
 * life of the process.
 */
object SplashManager : LifecycleObserver {

    /**
     * Current loader. It is replaced by each loadSplash that passes its guards, and set to null on
     * close, on show error, or by clearSplashAd.
     */
    private var splashAd: AppOpenAdLoader? = null

    /**
     * When true, a successful load goes straight on to showing the ad. It is set from loadSplash's
     * argument and cleared only in reportAdError.
     */
    private var loading = false

    /**
     * Set true when the ad reports a show and false on close or show error, so showSplash cannot
     * stack a second ad while one is on screen; requestSplash does not check it.
     */
    private var showBlocked = false
    /**
     * Set from outside through setBlocked and checked only in showSplash.
     */
    private var blocked = false
    fun setBlocked(b: Boolean) {
        blocked = b
    }

    /**
     * True while the rules ask to wait for attribution and Adjust has none yet. Outside code can
     * read it; only this object and clearWaitingAttribution reset it.
     */
    var waitingAttribution = false
        private set

    /**
     * 判断当前是否已加载了开屏广告
     */
    fun isSplashReady(): Boolean {
        // False when no loader exists or the loader reports not ready.
        return splashAd != null && splashAd?.isReady() == true
    }

    /**
     * 重新加载一个开屏广告
     */
    fun retryLoad(splashManager: SplashManager) {
        // The argument is ignored; retry=false caches the loaded ad without showing it.
        loadSplash(false)
    }

    fun clearSplashAd() {
        splashAd = null
    }

    /**
     * 清除等待归因标志位
     */
    fun clearWaitingAttribution() {
        waitingAttribution = false
    }

    fun init() {
        // The SDK is initialized before the observer is added, because adding it can deliver
        // ON_START at once if the process has already started.
        AdMobPlatform.initialize(AdContext.application)

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * 当App从后台返回前台时，延迟300ms后累加计数并触发开屏广告展示逻辑。
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        ThinkingTracker.trackTypedEventPlain(AdEventType.FOREGROUND)

        // A new main-thread scope is created on each start and never cancelled, so the delayed
        // block runs even if the app goes to the background within 300 ms.
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            delay(300)
            // The stored counter is incremented and written back before showSplash runs.
            val curCount = AdPrefs.getInstance().getInt(StringDecryptor.decrypt("", "")) + 1
            Logger.log(StringDecryptor.decrypt("", "") + curCount)
            AdPrefs.getInstance().putInt(curCount, StringDecryptor.decrypt("", ""))
            showSplash()
        }

    }

    /**
     * 加载开屏广告
     */
    fun loadSplash(retry: Boolean) {
        // Assigned before the guards, so the flag keeps the new value even when a guard below
        // returns early.
        loading = retry
        // Each local guard reports ERROR with the fixed code 999999 to tell it apart from SDK
        // error codes.
        if (AdContext.isAdFree()) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }
        // A ready ad is kept rather than replaced by a fresh load.
        if (splashAd != null && splashAd!!.isReady()) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }
        val ids: ArrayList<SplashIdBean>? = AdConfigLoader.getSplashBeans()
        // A null or empty id list stops the load; this also avoids a modulo by zero below.
        if (ids.isNullOrEmpty()) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }
        //当前应该取的广告索引
        val curCount = AdPrefs.getInstance().getInt(StringDecryptor.decrypt("", ""))
        // Round-robin over the configured ids: with 3 ids and a stored count of 7, index 7 % 3 = 1
        // is used and 8 is saved, so the next load takes index 2.
        val curIndex = curCount % ids.size
        //轮换计数加一
        AdPrefs.getInstance().putInt(curCount + 1, StringDecryptor.decrypt("", ""))
        val id = ids[curIndex].splashId
        // The rotation counter has already moved on, so after an empty id the next call tries the
        // next entry.
        if (TextUtils.isEmpty(id)) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }

        Logger.log(StringDecryptor.decrypt("", "") + id)

        // 使用封装后的 SDK 接口加载 AppOpen 广告
        splashAd = AppOpenAdLoader()
        /********************************重要 在onShown中增加总展示************************************************/
        splashAd?.loadAd(
            id.trim(),
            object : AdCallback {
                // When loading is set, the placement stored by the last requestSplash is reused.
                // requestSplash shows the ad if isSplashReady, otherwise it loads again with retry
                // true.
                override fun reportAdLoaded(loader: AdLoaderBase?, loadDurationSeconds: Float?) {
                    Logger.log(
                        Logger.tag,
                        StringDecryptor.decrypt("", "") + loadDurationSeconds + StringDecryptor.decrypt("", "")
                    )
                    ThinkingTracker.trackTypedEventPlain(
                        AdEventType.LOADED, loadDurationSeconds
                    )
                    // 当广告加载完成后，若处于请求展示状态则尝试展示广告
                    if (loading) {
                        reloadWithPlacement(lastPlacement)
                    }
                }

                override fun reportAdClick(adId: String?) {
                    Logger.log(Logger.tag, StringDecryptor.decrypt("", ""))
                    ThinkingTracker.trackTypedEventPlain(AdEventType.ON_CLICK)
                }

                // On close the loader is dropped and the show block is lifted before the next ad
                // is preloaded with retry=false, so that ad is cached and not shown. The callback
                // is then chosen by comparing adType with decrypted names, and on the first branch
                // b selects finish or close.
                override fun reportAdClose(b: Boolean, adType: String?) {
                    Logger.log(StringDecryptor.decrypt("", ""))
                    clearSplashAd()
                    //关闭后解除展示屏蔽
                    setShowBlocked(false)

                    ThinkingTracker.trackTypedEventPlain(AdEventType.SPLASH_CLOSE)

                    //////////////////////////////////////////////////////////预加载下一个开屏广告///////////////////////////////////////////////
                    retryLoad(SplashManager)
                    if (adType == StringDecryptor.decrypt("", "")) {
                        if (b) {
                            AdContext.callback
                                ?.onRewardVideoFinish(AdTypeCodes.codeOf(adType))
                        } else {
                            AdContext.callback
                                ?.onRewardVideoClose(AdTypeCodes.codeOf(adType))
                        }
                        //重置本地回调状态
                        AdContext.showLoadingDialog()
                    } else if (adType == StringDecryptor.decrypt("", "")) {
                        AdContext.callback
                            ?.onInterstitialClose(AdTypeCodes.codeOf(adType))
                        //重置本地回调状态
                        AdContext.showLoadingDialog()
                    }
                }

                override fun reportAdRequest() {
                    Logger.log(Logger.tag, StringDecryptor.decrypt("", ""))
                    ThinkingTracker.trackTypedEventPlain(AdEventType.LOAD)
                }

                override fun reportAdExpose(adType: String?) {
                    Logger.log(Logger.tag, StringDecryptor.decrypt("", ""))
                    ThinkingTracker.trackTypedEventPlain(AdEventType.CLOSE)
                }

                // Only loading is cleared; splashAd is kept, so later readiness depends on what
                // the loader's isReady reports.
                override fun reportAdError(errorCode: Int?, errorMsg: String?, loadDurationSeconds: Float?) {
                    loading = false
                    val errorInfo =
                        StringDecryptor.decrypt("", "") + errorCode + StringDecryptor.decrypt("", "") + errorMsg
                    Logger.log(Logger.tag, errorInfo)
                    ThinkingTracker.trackTypedEventPlain(
                        AdEventType.ERROR, null, errorCode, errorMsg
                    )

                    ThinkingTracker.trackTypedEventPlain(
                        AdEventType.SHOW_REVENUE, loadDurationSeconds
                    )
                }

                // Mirrors reportAdClose: clear, unblock and preload, but it forwards the show-fail
                // variants with the SDK's error message.
                override fun reportAdShowError(
                    errorCode: Int?, errorMsg: String?, adType: String?
                ) {
                    val errorInfo =
                        StringDecryptor.decrypt("", "") + errorCode + StringDecryptor.decrypt("", "") + errorMsg
                    Logger.log(errorInfo)
                    //开屏展示失败
                    clearSplashAd()
                    ThinkingTracker.trackTypedEventPlain(
                        AdEventType.SHOW_FAIL, null, errorCode, errorMsg
                    )

                    setShowBlocked(false)
                    //////////////////////////////////////////////////////////预加载下一个开屏广告///////////////////////////////////////////////
                    retryLoad(SplashManager)

                    if (adType == StringDecryptor.decrypt("", "")) {
                        AdContext.callback?.onRewardVideoShowFail(
                            errorMsg,
                            AdTypeCodes.codeOf(adType)
                        )
                        //重置本地回调状态
                        AdContext.showLoadingDialog()
                    } else if (adType == StringDecryptor.decrypt("", "")) {
                        AdContext.callback
                            ?.onInterstitialShowFail(errorMsg, AdTypeCodes.codeOf(adType))
                        //重置本地回调状态
                        AdContext.showLoadingDialog()
                    }

                }

                // Treated as the moment of display. It blocks further shows and increments the
                // persisted total under KEY_COUNT, which showSplash compares with maxTotalShow.
                override fun dispatchAdEvent(adType: String?) {
                    //展示期间屏蔽再次展示
                    setShowBlocked(true)
                    // 记录总的展示量
                    val curCount = AdPrefs.getInstance().getInt(AdPrefs.KEY_COUNT) + 1
                    AdPrefs.getInstance().putInt(curCount, AdPrefs.KEY_COUNT)
                    Logger.log(StringDecryptor.decrypt("", "") + curCount)

                    // The placement code comes from lastPlacement, not from the adType passed in.
                    ThinkingTracker.trackTypedEventPlain(
                        AdEventType.AD_SHOW,
                        null,
                        null,
                        null,
                        AdTypeCodes.codeOf(lastPlacement)
                    )
                    if (adType == StringDecryptor.decrypt("", "")) {
                        AdContext.callback?.onRewardVideoShow(AdTypeCodes.codeOf(adType))
                        //重置本地回调状态
                        AdContext.showLoadingDialog()
                    } else if (adType == StringDecryptor.decrypt("", "")) {
                        AdContext.callback?.onInterstitialShow(AdTypeCodes.codeOf(adType))
                        //重置本地回调状态
                        AdContext.showLoadingDialog()
                    }
                }
            })
    }


    /**
     * 满足广告策略时自动展示预加载好的开屏广告
     */
    fun showSplash() {
        // 如果 VIP 用户直接不再显示开屏
        if (AdContext.isAdFree()) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }

        // 开屏正在展示中则不再展示
        if (showBlocked) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }

        // 若处于屏蔽状态，则不允许展示
        if (blocked) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }

        // Launch count as stored by onMoveToForeground's increment.
        val launchCount = AdPrefs.getInstance().getInt(StringDecryptor.decrypt("", ""))

        val splashRules = AdConfigLoader.getSplashRules()
        // Fewer than four entries stops here without loading; the fifth entry is optional and
        // defaults to 0.
        if (splashRules == null || splashRules.size < 4) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }
        Logger.log(StringDecryptor.decrypt("", "") + splashRules)

        val splashEnabled = splashRules[0]
        val startFromCount = splashRules[1]
        val showEveryN = splashRules[2]
        val maxTotalShow = splashRules[3]
        val needWaitAttribution = if (splashRules.size >= 5) splashRules[4] else 0

        //总开关
        if (splashEnabled == 0) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.ERROR,
                null,
                999999,
                StringDecryptor.decrypt("", ""),
                null
            )
            return
        }

        //少于startFromCount说明没到达最小开屏展示冷启动
        if (startFromCount != 0 && launchCount < startFromCount + 1) {
            Logger.log(
                StringDecryptor.decrypt("", "") + startFromCount
                        + StringDecryptor.decrypt("", "") + launchCount
            )
            loadSplash(false)
            return
        }
        //按间隔计算当次是否展示
        if (showEveryN != 0 && launchCount != startFromCount + 1) {
            val everyCount = (launchCount - startFromCount - 1) % (showEveryN + 1)
            if (everyCount != 0) {
                Logger.log(
                    StringDecryptor.decrypt("", "") + showEveryN
                            + StringDecryptor.decrypt("", "") + everyCount
                )
                loadSplash(false)
                return
            }
        }

        //maxTotalShow到达次数
        if (maxTotalShow != 0) {
            val curCount = AdPrefs.getInstance().getInt(AdPrefs.KEY_COUNT)
            if (curCount >= maxTotalShow) {
                Logger.log(
                    StringDecryptor.decrypt("", "") + maxTotalShow
                            + StringDecryptor.decrypt("", "") + curCount
                )
                return
            }
        }
        Logger.log(StringDecryptor.decrypt("", ""))
        //是否需要等待归因
        if (needWaitAttribution == 0) {
            Logger.log(StringDecryptor.decrypt("", ""))
            //不需要等待,直接展示
            requestSplash(false, StringDecryptor.decrypt("", ""))
        } else {
            //需要等待归因
            if (Adjust.getAttribution() != null) {
                waitingAttribution = false
                val attributionStatus = AdContext.getAttributionStatus()
                if (StringDecryptor.decrypt("", "") == attributionStatus) {
                    Logger.log(StringDecryptor.decrypt("", ""))
                    requestSplash(false, StringDecryptor.decrypt("", ""))
                } else {
                    Logger.log(
                        StringDecryptor.decrypt("", "") + attributionStatus
                                + StringDecryptor.decrypt("", "")
                    )
                    if (AdRetryScheduler.isLoaded(StringDecryptor.decrypt("", ""))) {
                        Logger.log(StringDecryptor.decrypt("", ""))
                        AdRetryScheduler.dispatchEvent(
                            StringDecryptor.decrypt("", ""),
                            StringDecryptor.decrypt("", "")
                        )
                    } else {
                        Logger.log(StringDecryptor.decrypt("", ""))
                        AdRetryScheduler.onAdEvent(
                            StringDecryptor.decrypt("", ""),
                            StringDecryptor.decrypt("", "")
                        )
                    }
                }
            } else {
                //归因尚未返回,标记为等待归因
                waitingAttribution = true
                Logger.log(StringDecryptor.decrypt("", ""))
            }
        }
    }


    /**
     * 公开方法：设置开屏广告展示屏蔽状态，外部调用可用于临时关闭开屏展示
     */
    fun setShowBlocked(blocked: Boolean) {
        // This is the same flag the ad callbacks set around display, so an outside call can be
        // overwritten by the next show or close.
        showBlocked = blocked
    }

    /**
     * Read by the load callback to re-request and by dispatchAdEvent for tracking, so it must be
     * set before any show.
     */
    private var lastPlacement: String = StringDecryptor.decrypt("", "")

    /**
     * 以指定 placement 请求开屏广告
     */
    fun reloadWithPlacement(placement: String) {
        requestSplash(false, placement)
    }

    /**
     * 请求开屏广告
     * 记录 placement，已缓存则直接展示，否则加载开屏广告
     */
    fun requestSplash(abort: Boolean, placement: String) {
        // Stored first so that a load started below, when it finishes, shows under this placement.
        // abort only adds a log line.
        lastPlacement = placement
        if (abort) {
            Logger.log(StringDecryptor.decrypt("", ""))
        }
        // The ad-free check applies only to the one placement that matches the decrypted value;
        // other placements pass through.
        if (StringDecryptor.decrypt("", "") == lastPlacement
            && AdContext.isAdFree()
        ) {
            Logger.log(StringDecryptor.decrypt("", ""))
            ThinkingTracker.trackTypedEventPlain(
                AdEventType.SHOW_FAIL,
                null,
                999999,
                StringDecryptor.decrypt("", "")
            )
            return
        }

        if (isSplashReady()) {
            splashAd?.showAd(lastPlacement)
        } else {
            // retry=true sets loading, so reportAdLoaded comes back here to show the new ad.
            loadSplash(true)
        }
    }


}
