/*
 * Shows one preloaded AdMob native ad full screen. launch stores the ad holder and an ad id in
 * companion state and starts the activity, whose onCreate binds every ad asset into a NativeAdView
 * and starts an AdCountdownTimer. The back key is swallowed, so the close icon, hidden at first,
 * is the way out through finish. onDestroy cancels the timer and calls releaseAd, which destroys
 * the ad and reports the close through the holder's callback. Because the holder lives in the
 * companion, one ad is hosted at a time, and launch must run before the activity is created.
 */
package com.example.ad_lib.ad

import StringLookup.StringDecryptor
import ad.sdk.NativeAdManager
import app.ads.AdCountdownTimer
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.example.ad_lib.R
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Full-screen host that renders a full-size AdMob native ad under a 5s or 15s countdown.
 * Started through AdHostHelper.launch(...).
 */
class NativeAdHostActivity : Activity() {

    companion object AdHostHelper {
        /**
         * Set by launch and read in onCreate and releaseAd; when null, onCreate shows no ad and
         * every step in releaseAd is skipped.
         */
        var adHolder: NativeAdManager? = null
            private set
        /**
         * Replaced on each launch; onCreate compares it with a lookup value to pick the countdown
         * length, and releaseAd passes it to reportAdClose.
         */
        var adId: String = StringDecryptor.decrypt("", "")
            private set

        /**
         * Runs from onDestroy. The ad is fetched and destroyed before clearNativeAd runs, then the
         * close is reported with true and the stored adId.
         */
        fun releaseAd() {
            adHolder?.getNativeAd()?.destroy()
            adHolder?.clearNativeAd()

            adHolder?.callback?.reportAdClose(true, adId)
        }

        /**
         * Both fields must be written before startActivity, because the new activity reads them in
         * onCreate instead of from the intent, which carries no extras.
         */
        fun launch(activity: Activity, holder: NativeAdManager?, adId: String) {
            adHolder = holder
            this.adId = adId
            val intent = Intent(activity, NativeAdHostActivity::class.java)
            activity.startActivity(intent)
        }

        /**
         * Exposes the private lateinit views to code holding the activity instance; reading them
         * before onCreate assigns them throws UninitializedPropertyAccessException.
         */
        fun getCloseView(activity: NativeAdHostActivity) = activity.closeView

        fun getCountdownView(activity: NativeAdHostActivity) = activity.countdownView
    }

    private lateinit var countdownView: TextView
    private lateinit var closeView: ImageView

    /**
     * Created in onCreate with this activity, then cancelled and nulled in onDestroy.
     */
    private var countDownTimer: AdCountdownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Sticky immersive mode hides the navigation and status bars, and a swipe shows them only
        // briefly.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        setContentView(R.layout.wsdk_activity_ad_host)
        countdownView = findViewById(R.id.tv_countdown)
        closeView = findViewById(R.id.iv_close)


        // Initialize UI
        countdownView.visibility = View.VISIBLE
        // INVISIBLE keeps the icon's space in the layout. Tapping it finishes the activity, which
        // leads to onDestroy and releaseAd.
        closeView.visibility = View.INVISIBLE
        closeView.setOnClickListener { finish() }

        // Prepare ad container and populate with native ad
        val contain = findViewById<FrameLayout>(R.id.fl_ad_contain)
        val nativeAd = adHolder?.getNativeAd()
        // With no ad, the container keeps whatever the layout defines, but the countdown below
        // still starts.
        if (nativeAd != null) {
            // Inflate the full-size native ad layout
            val adUnitLayout =
                layoutInflater.inflate(R.layout.wsdk_ad_admob_native_full, null)

            // Each asset view is registered on the NativeAdView before setNativeAd so the SDK can
            // tie impressions and clicks to them.
            val nativeAdView = adUnitLayout.findViewById<NativeAdView>(R.id.native_ad_view)
            // MediaView for images/videos
            val mediaView: MediaView = adUnitLayout.findViewById(R.id.ad_media)
            nativeAdView.mediaView = mediaView
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)

            // Essential assets
            val headline = adUnitLayout.findViewById<TextView>(R.id.ad_headline)
            nativeAdView.headlineView = headline
            val body = adUnitLayout.findViewById<TextView>(R.id.ad_body)
            nativeAdView.bodyView = body
            val cta = adUnitLayout.findViewById<Button>(R.id.ad_call_to_action)
            nativeAdView.callToActionView = cta
            val icon = adUnitLayout.findViewById<ImageView>(R.id.ad_app_icon)
            nativeAdView.iconView = icon
            val price = adUnitLayout.findViewById<TextView>(R.id.ad_price)
            nativeAdView.priceView = price
            val ratingBar = adUnitLayout.findViewById<RatingBar>(R.id.ad_stars)
            nativeAdView.starRatingView = ratingBar
            val store = adUnitLayout.findViewById<TextView>(R.id.ad_store)
            nativeAdView.storeView = store
            val advertiser = adUnitLayout.findViewById<TextView>(R.id.ad_advertiser)
            nativeAdView.advertiserView = advertiser

            // Populate
            headline.text = nativeAd.headline
            val mediaContent = nativeAd.mediaContent
            mediaContent?.let { mediaView.setMediaContent(it) }
            // A missing body or call to action keeps its space reserved with INVISIBLE, while a
            // missing icon, price, store, rating or advertiser uses GONE and collapses.
            if (nativeAd.body == null) {
                body.visibility = View.INVISIBLE
            } else {
                body.visibility = View.VISIBLE
                body.text = nativeAd.body
            }
            if (nativeAd.callToAction == null) {
                cta.visibility = View.INVISIBLE
            } else {
                cta.visibility = View.VISIBLE
                cta.text = nativeAd.callToAction
            }
            if (nativeAd.icon == null) {
                icon.visibility = View.GONE
            } else {
                icon.setImageDrawable(nativeAd.icon?.drawable)
                icon.visibility = View.VISIBLE
            }
            if (nativeAd.price == null) {
                price.visibility = View.GONE
            } else {
                price.visibility = View.VISIBLE
                price.text = nativeAd.price
            }
            if (nativeAd.store == null) {
                store.visibility = View.GONE
            } else {
                store.visibility = View.VISIBLE
                store.text = nativeAd.store
            }
            // The Double rating is converted to Float for RatingBar; a null rating hides the bar.
            nativeAd.starRating?.let {
                ratingBar.rating = it.toFloat()
                ratingBar.visibility = View.VISIBLE
            } ?: run { ratingBar.visibility = View.GONE }

            if (nativeAd.advertiser == null) {
                advertiser.visibility = View.GONE
            } else {
                advertiser.text = nativeAd.advertiser
                advertiser.visibility = View.VISIBLE
            }

            // Called only after all assets are bound and filled in.
            nativeAdView.setNativeAd(nativeAd)

            // Register video lifecycle callbacks when the ad has video content
            mediaContent?.videoController?.let { vc ->
                if (mediaContent.hasVideoContent()) {
                    vc.videoLifecycleCallbacks = VideoLifecycleHandler()
                }
            }

            // Cleared first so the container holds only this ad layout.
            contain.removeAllViews()
            contain.addView(adUnitLayout)
        }

        countdownView.visibility = View.VISIBLE
        // Start countdown timer: 15s for the matching ad id, 5s otherwise, plus one extra second
        val totalMs = if (adId == StringDecryptor.decrypt("", "")) 15_000L else 5_000L
        countDownTimer =
            AdCountdownTimer(
                this,
                millisInFuture = totalMs + 1_000L
            )
        countDownTimer?.start()
    }

    override fun onDestroy() {
        // Cancelled before the release so no later tick reaches this activity's views.
        countDownTimer?.cancel()
        countDownTimer = null

        AdHostHelper.releaseAd()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes back, so it cannot dismiss the ad; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyDown(keyCode, event)
    }

    /** Video lifecycle callbacks for the native ad's video content. */
    class VideoLifecycleHandler : VideoController.VideoLifecycleCallbacks()
}
