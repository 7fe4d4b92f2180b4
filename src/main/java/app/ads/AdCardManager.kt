package app.ads

import adconfig.AdConfigLoader as AdConfigSource
import ad.sdk.NativeAdManager
import ads.AdContext
import app.ads.listener.AdCallback
import app.network.NetworkMonitor
import app.analytics.AdPrefs
import app.analytics.AppRuntime
import app.analytics.CustomToast
import app.analytics.Logger
import app.analytics.ScreenUtils
import app.analytics.ThinkingTracker
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.ad_lib.R
import com.example.ad_lib.sdk.bean.CustomAdConfig
import com.example.ad_lib.sdk.bean.PromotionBean
import com.example.ad_lib.sdk.bean.WCardAdSize
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import java.lang.ref.SoftReference
import java.util.ArrayList
import java.util.Random

object AdCardManager {

    // region Fields

    /** Guard flag: card is currently visible on screen. */
    var isShowing = false
        private set

    /** Configuration of the currently displayed card. */
    private var currentConfig: CustomAdConfig? = null

    private var nativeAdManager: NativeAdManager? = null
    private var timer: CountDownTimer? = null

    private var cardViewRef: SoftReference<View> = SoftReference(null)
    private var parentRef: SoftReference<ViewGroup> = SoftReference(null)

    private var marginLeft = 0
    private var marginRight = 0
    private var marginTop = 0
    private var marginBottom = 0

    /** Rotation angle applied to the card view. */
    var rotation = 0

    /** Identifies which kind of card is showing; used for event tracking and cleanup. */
    private var trackingId = StringLookup.StringDecryptor.decrypt("", "")

    /** Ad display size; defaults to 640×360. */
    var adSize: WCardAdSize = WCardAdSize.SIZE640X360

    // endregion

    // ─────────────────────────────────────────────────────────────────────────
    // Public setters
    // ─────────────────────────────────────────────────────────────────────────

    fun setMarginLeft(v: Int) { marginLeft = v }
    fun setMarginRight(v: Int) { marginRight = v }
    fun setMarginTop(v: Int)   { marginTop = v }
    fun setMarginBottom(v: Int){ marginBottom = v }
    fun setRotation(v: Float)  { rotation = v.toInt() }
    var margin: Int
        get() = marginBottom
        set(v) { marginLeft = v; marginRight = v; marginTop = v; marginBottom = v }

    // ─────────────────────────────────────────────────────────────────────────
    // Queries
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns true when a card config is already loaded, or a new one
     * can be selected from the available ad list.
     */
    fun hasConfig(): Boolean {
        if (currentConfig != null) return true
        selectRandomConfig()
        return currentConfig != null
    }

    fun reload() { if (isShowing) hideCard() }

    // ─────────────────────────────────────────────────────────────────────────
    // Card display
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Inflate and attach the custom card (built from [CustomAdConfig] data).
     * Loads the banner and icon images via Glide and wires up WebView navigation.
     */
    fun showBannerCard() {
        isShowing = true
        trackingId = StringLookup.StringDecryptor.decrypt("", "")

        if (!NetworkMonitor.isConnected()) {
            selectRandomConfig()
        }

        val activity = AdContext.currentActivity.get() ?: return

        // Bail out early if we have nothing to display
        val config = currentConfig ?: return

        val cardView = LayoutInflater.from(activity).inflate(R.layout.wsdk_ad_admob_native_card, null)
        cardViewRef = SoftReference(cardView)

        val adContent    = cardView.findViewById<ImageView>(R.id.ad_content)
        val adIcon       = cardView.findViewById<ImageView>(R.id.ad_app_icon)
        val adHeadline   = cardView.findViewById<TextView>(R.id.ad_headline)
        val adBody       = cardView.findViewById<TextView>(R.id.ad_body)
        val adCallToAction = cardView.findViewById<Button>(R.id.ad_call_to_action)

        // Load banner image — supports both URLs and resource names
        if (config.bannerUrl.startsWith(StringLookup.StringDecryptor.decrypt("", ""))) {
            Glide.with(cardView).load(config.bannerUrl).into(adContent)
        } else {
            val resId = activity.resources.getIdentifier(
                config.bannerUrl, StringLookup.StringDecryptor.decrypt("", ""), activity.packageName
            )
            Glide.with(cardView).load(resId).into(adContent)
        }

        // Load app icon — same dual support
        if (config.appIconUrl.startsWith(StringLookup.StringDecryptor.decrypt("", ""))) {
            Glide.with(cardView).load(config.appIconUrl).into(adIcon)
        } else {
            val resId = activity.resources.getIdentifier(
                config.appIconUrl, StringLookup.StringDecryptor.decrypt("", ""), activity.packageName
            )
            Glide.with(cardView).load(resId).into(adIcon)
        }

        adHeadline.text = config.appName
        adBody.text = config.adDescription
        adCallToAction.text = StringLookup.StringDecryptor.decrypt("", "")

        // Configure the inner WebView for navigation
        val webView = cardView.findViewById<WebView>(R.id.webView)
        webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.allowFileAccess = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.loadsImagesAutomatically = true
            settings.defaultTextEncodingName = StringLookup.StringDecryptor.decrypt("", "")
            webViewClient = SimpleWebViewClient()
        }

        cardView.setOnClickListener { onCardClick(webView, it) }
        adCallToAction.setOnClickListener { onButtonClick(webView, it) }

        val ivSponsor = cardView.findViewById<ImageView>(R.id.iv_sponsor)
        ivSponsor.visibility = View.VISIBLE
        ivSponsor.setOnClickListener { onSponsorClick(it) }

        addCardToActivity(cardView, activity)
    }

    /**
     * Inflate and attach an AdMob native ad card.
     *
     * @param activity  Host activity used for layout inflation and view tree access.
     * @param adManager Wrapper around the loaded [com.google.android.gms.ads.nativead.NativeAd].
     */
    fun showNativeCard(activity: Activity, adManager: NativeAdManager) {
        isShowing = true
        trackingId = StringLookup.StringDecryptor.decrypt("", "")
        nativeAdManager = adManager

        val cardView = LayoutInflater.from(activity).inflate(R.layout.wsdk_ad_admob_native_card, null)
        cardViewRef = SoftReference(cardView)

        val nativeAdView = cardView.findViewById<NativeAdView>(R.id.native_ad_view)

        // Bind all native ad views declared in the layout
        val adMedia          = cardView.findViewById<MediaView>(R.id.ad_media)
        val adIcon           = cardView.findViewById<ImageView>(R.id.ad_app_icon)
        val adHeadline       = cardView.findViewById<TextView>(R.id.ad_headline)
        val adBody           = cardView.findViewById<TextView>(R.id.ad_body)
        val adCallToAction   = cardView.findViewById<Button>(R.id.ad_call_to_action)

        nativeAdView.mediaView   = adMedia
        nativeAdView.iconView    = adIcon
        nativeAdView.headlineView = adHeadline
        nativeAdView.bodyView    = adBody
        nativeAdView.callToActionView = adCallToAction

        val nativeAd = adManager.getNativeAd()
        if (nativeAd != null) {
            adHeadline.text = nativeAd.headline
            adMedia.setMediaContent(nativeAd.mediaContent)
            adMedia.setImageScaleType(ImageView.ScaleType.CENTER_CROP)

            // Body field — hide the view when the ad doesn't supply a body string
            if (nativeAd.body == null) {
                adBody.visibility = View.INVISIBLE
            } else {
                adBody.visibility = View.VISIBLE
                adBody.text = nativeAd.body
            }

            if (nativeAd.callToAction == null) {
                adCallToAction.visibility = View.INVISIBLE
            } else {
                adCallToAction.visibility = View.VISIBLE
                adCallToAction.text = nativeAd.callToAction
            }

            if (nativeAd.icon == null) {
                adIcon.visibility = View.GONE
            } else {
                adIcon.setImageDrawable(nativeAd.icon?.drawable)
                adIcon.visibility = View.VISIBLE
            }

            nativeAdView.setNativeAd(nativeAd)

            // Attach video lifecycle callbacks when the ad carries video content
            val mediaContent: MediaContent? = nativeAd.mediaContent
            val vc = mediaContent?.videoController
            if (vc != null && mediaContent?.hasVideoContent() == true) {
                vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                    override fun onVideoEnd() {
                        super.onVideoEnd()
                    }
                }
            }
        }

        addCardToActivity(cardView, activity)
    }

    /**
     * Detach the card from the view hierarchy and clean up all resources.
     * Safe to call multiple times.
     */
    fun hideCard() {
        timer?.cancel()

        val parent = parentRef.get()
        val card   = cardViewRef.get()
        if (card != null && parent != null) {
            parent.removeView(card)
        }

        if (trackingId == StringLookup.StringDecryptor.decrypt("", "")) {
            currentConfig = null  // release the custom card config
        } else if (trackingId == StringLookup.StringDecryptor.decrypt("", "")) {
            nativeAdManager?.destroyAd()
            nativeAdManager?.clearNativeAd()
            nativeAdManager?.callback?.reportAdClose(false, trackingId)
        }

        AdContext.callback?.onCardAdRemoved()
        isShowing = false
    }

    // ─────────────────────────────────────────────────────────────────────────
    // User interaction
    // ─────────────────────────────────────────────────────────────────────────

    private fun onSponsorClick(view: View?) {
        val deepLink = ads.custom.AdConfigLoader.getAdPrivacy()
        if (deepLink != null) {
            startDeepLinkIntent(deepLink, "")
        }
    }

    fun onCardClick(webView: WebView, v: View?) {
        if (currentConfig == null) return
        if (NetworkMonitor.isConnected()) {
            webView.loadUrl(currentConfig!!.deepLink)
            ThinkingTracker.trackErrorEvent(
                trackingId
            )
        } else {
            CustomToast.show(StringLookup.StringDecryptor.decrypt("", ""))
        }
    }

    fun onButtonClick(webView: WebView, v: View?) {
        if (currentConfig == null) return
        if (NetworkMonitor.isConnected()) {
            webView.loadUrl(currentConfig!!.deepLink)
            ThinkingTracker.trackErrorEvent(
                trackingId
            )
        } else {
            CustomToast.show(StringLookup.StringDecryptor.decrypt("", ""))
        }
    }

    fun startDeepLinkIntent(deepLink: String, packageName: String?) {
        if (deepLink.isNotEmpty()) {
            val intent = Intent(StringLookup.StringDecryptor.decrypt("", ""))
            intent.data = Uri.parse(deepLink)
            if (!packageName.isNullOrEmpty()) intent.setPackage(packageName)
            try {
                AdContext.currentActivity.get()?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        // If the config flags tell us to dismiss the card after a tap, do so
        val cardRules = AdConfigSource.getCardRules()
        if (cardRules != null && cardRules.size >= 5 && cardRules[4] == 1) {
            hideCard()
            // Try to show any deferred fullscreen ad that was waiting
            if (AdDisplayManager.deferred && AdDisplayManager.showing) {
                AdDisplayManager.showBanner(AdDisplayManager.showType)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Layout
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Post to the root [android.R.id.content] frame and position the card.
     */
    private fun addCardToActivity(cardView: View, activity: Activity) {
        val root: ViewGroup? = activity.findViewById<ViewGroup>(android.R.id.content)
        parentRef = SoftReference<ViewGroup>(root)
        if (root != null) {
            root.post {
                layoutCard(activity, cardView, root)
            }
        }
    }

    /**
     * Compute the correct [FrameLayout.LayoutParams] for the card (height is
     * derived from [adSize] aspect ratio and the actual screen width) then
     * attach the view to the parent and trigger impression tracking.
     */
    private fun layoutCard(activity: Activity, cardView: View, root: ViewGroup) {
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        val screenWidth = ScreenUtils.getScreenWidth(activity)
        lp.height = screenWidth * adSize.height / adSize.width

        lp.gravity = Gravity.BOTTOM

        cardView.layoutParams = lp
        cardView.rotation = rotation.toFloat()

        if (cardView.parent == null) {
            root.addView(cardView)
        } else {
            Logger.log(StringLookup.StringDecryptor.decrypt("", ""))
        }

        ThinkingTracker.trackStringEvent(
            trackingId
        )

        AdContext.callback?.onCardAdShow()

        // Increment and persist the impression counter
        val shownCount = AdPrefs.getInstance().getInt(AdPrefs.KEY_CARD_SHOWN) + 1
        AdPrefs.getInstance().putInt(shownCount, AdPrefs.KEY_CARD_SHOWN)
        Logger.log(StringLookup.StringDecryptor.decrypt("", "") + shownCount)

        // Kick off the auto-dismiss timer
        scheduleCardDisplay()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Timer
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Read the card display duration from the ad config and start a
     * [CountDownTimer] that automatically hides the card on completion.
     */
    private fun scheduleCardDisplay() {
        val cardRules = AdConfigSource.getCardRules()

        if (cardRules == null || cardRules.size < 7) {
            Logger.log(Logger.tag, StringLookup.StringDecryptor.decrypt("", ""))
            return
        }

        val enabled = cardRules[5]
        val delaySeconds = cardRules[6]

        if (enabled == 0) {
            Logger.log(Logger.tag, StringLookup.StringDecryptor.decrypt("", ""))
            return
        }

        AppRuntime.post {
            startCountdown(delaySeconds)
        }
    }

    /**
     * Fire card dismissal after [seconds] seconds.
     * Cancels any existing timer first.
     */
    private fun startCountdown(seconds: Int) {
        timer?.cancel()
        timer = AdCardTimer(seconds * 1000L).apply { start() }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Config selection
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Build a weighted probability map from [ads.custom.AdConfigLoader.getCustomAds]
     * and pick one at random.
     *
     * When a [PromotionBean] with the same package name exists, the promotion
     * weight overrides the default from [CustomAdConfig].
     */
    private fun selectRandomConfig() {
        val adConfigList = ads.custom.AdConfigLoader.getCustomAds()

        val promotionBeans = AdConfigSource.getPromotionBeans()

        val bannerConfigs = ArrayList<CustomAdConfig>()
        if (adConfigList == null || adConfigList.isEmpty()) return
        var cumulativeWeight = 0.0

        for (config in adConfigList) {
            if (promotionBeans != null && promotionBeans.isNotEmpty()) {
                // Apply promotion weight if this package has one pending
                for (promo in promotionBeans) {
                    if (promo.packName == config.packName) {
                        config.weight = promo.weight
                        config.minRam = cumulativeWeight
                        cumulativeWeight += config.weight
                        config.maxRam = cumulativeWeight
                        bannerConfigs.add(config)
                    }
                }
            } else {
                // No promotions — use the configured weight as-is
                config.minRam = cumulativeWeight
                cumulativeWeight += config.weight
                config.maxRam = cumulativeWeight
                bannerConfigs.add(config)
            }
        }

        if (bannerConfigs.isEmpty()) {
            for (config in adConfigList) {
                config.minRam = cumulativeWeight
                cumulativeWeight += config.weight
                config.maxRam = cumulativeWeight
                bannerConfigs.add(config)
            }
        }

        // Weighted random draw
        var totalWeight = 0.0
        for (c in bannerConfigs) totalWeight += c.weight
        val target = Random().nextDouble() * totalWeight

        for (c in bannerConfigs) {
            if (target >= c.minRam && target < c.maxRam) {
                currentConfig = c
                Logger.log(StringLookup.StringDecryptor.decrypt("", "") + currentConfig)
                return
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Inner classes
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Auto-dismiss timer for the card.
     * When the countdown reaches zero, the card is hidden and the ad store is refreshed.
     */
    class AdCardTimer(totalMs: Long) : CountDownTimer(totalMs, 1000L) {
        override fun onTick(millisUntilFinished: Long) { /* no-op */ }

        override fun onFinish() {
            Logger.log(Logger.tag, StringLookup.StringDecryptor.decrypt("", ""))
            hideCard()
            if (AdDisplayManager.deferred && AdDisplayManager.showing) {
                AdDisplayManager.showBanner(AdDisplayManager.showType)
            }
        }
    }
}
