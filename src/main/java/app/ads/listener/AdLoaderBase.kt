/*
 * Gives each ad loader its shared state and a 60-second load timeout. startTimeout replaces any
 * timer already running, and on expiry a loader still LOADING falls back to IDLE.
 */
package app.ads.listener

import android.os.CountDownTimer
import StringLookup.StringDecryptor
import app.analytics.AppRuntime
import app.analytics.Logger
import kotlin.math.roundToInt

abstract class AdLoaderBase {

    var callback: AdCallback? = null
    var adUnitId: String? = null
    var state: AdState = AdState.IDLE
    var loadStartTime: Long = 0L
    var timeoutTimer: LoadTimeoutTimer? = null

    abstract fun loadAd(adUnitId: String?, callback: AdCallback?)

    abstract fun showAd(placement: String)

    abstract fun preLoad()

    abstract fun isReady(): Boolean


    fun startTimeout() {
        timeoutTimer?.cancel()
        timeoutTimer = LoadTimeoutTimer(this)
        timeoutTimer?.start()
    }

    /**
     * Posting creates and starts the timer on the main thread, where CountDownTimer has a Looper
     * for its Handler.
     */
    fun scheduleTimeout() {
        AppRuntime.post { startTimeout() }
    }

    fun cancelTimeout() {
        timeoutTimer?.cancel()
    }

    class LoadTimeoutTimer(private val loader: AdLoaderBase) :
        CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            // Only a load still in progress is reset; a loader that is already LOADED, READY or
            // FAILED keeps its state.
            if (loader.state == AdState.LOADING) {
                Logger.log(
                    Logger.tag, StringDecryptor.decrypt(
                        "", ""
                    )
                )
                loader.state = AdState.IDLE
            }
        }
    }

    /**
     * Negative input counts as 0, and the result is rounded to two decimals: 12345 ms gives
     * 12.345, times 100 rounds to 1235, so 12.35.
     */
    fun millisToSeconds(ms: Long): Float {
        val sec = (if (ms < 0) 0L else ms) / 1000f
        return (sec * 100).roundToInt() / 100f
    }
}
