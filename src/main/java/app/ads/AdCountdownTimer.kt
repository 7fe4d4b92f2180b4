/*
 * Runs a countdown on a native ad host screen, one tick per second, showing the whole seconds
 * left. When it ends, it reports the ad's exposure and swaps the countdown for the close view.
 */
package app.ads

import android.os.CountDownTimer
import android.view.View
import com.example.ad_lib.ad.NativeAdHostActivity

class AdCountdownTimer(val activity: NativeAdHostActivity, millisInFuture: Long) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        if (activity.isDestroyed) {
            return
        }
        // Seconds are floored, so 2,900 ms left shows 2.
        NativeAdHostActivity.getCountdownView(activity).setText(((millisUntilFinished / 1000).toInt()).toString())
    }
    override fun onFinish() {
        if (activity.isDestroyed) {
            return
        }
        val callback = NativeAdHostActivity.adHolder?.callback
        callback?.reportAdExpose(NativeAdHostActivity.adId)
        NativeAdHostActivity.getCountdownView(activity).visibility = View.INVISIBLE
        NativeAdHostActivity.getCloseView(activity).visibility = View.VISIBLE
    }

}
