/*
 * Updates the custom ad's countdown text once a second and, when time runs out, swaps the
 * countdown for the close button.
 */
package app.ads

import android.os.CountDownTimer
import android.view.View
import com.example.ad_lib.ad.WCustomAdActivity

class CustomAdCountdownTimer(val activity: WCustomAdActivity, millisInFuture: Long) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        if (activity.isDestroyed) {
            return
        }
        // Integer division truncates, so 4700 ms left shows 4. Ticks and the finish both do
        // nothing once the activity is destroyed.
        activity.tv_countdown.setText(((millisUntilFinished / 1000).toInt()).toString())
    }

    override fun onFinish() {
        if (activity.isDestroyed) {
            return
        }
        activity.tv_countdown.visibility = View.INVISIBLE
        activity.iv_close.visibility = View.VISIBLE
    }
}
