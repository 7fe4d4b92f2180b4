/*
 * Reacts only when playback ends and ignores every other player state.
 */
package app.ads

import android.view.View
import com.example.ad_lib.ad.WCustomAdActivity
import com.google.android.exoplayer2.Player

/** Video events of the custom full-screen ad: when the video ends, the ad finishes and can be closed. */
class AdPlayerListener(private val activity: WCustomAdActivity) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Skipped once the activity is destroyed, so its views are never touched after that point;
        // otherwise the ad is reported finished, the countdown hidden and the close button shown.
        if (playbackState == Player.STATE_ENDED && !activity.isDestroyed) {
            activity.onAdFinished()
            activity.tv_countdown.visibility = View.INVISIBLE
            activity.iv_close.visibility = View.VISIBLE
        }
    }
}
