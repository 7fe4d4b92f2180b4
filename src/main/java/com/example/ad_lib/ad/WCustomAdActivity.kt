/*
 * Shows a full-screen video ad whose data is passed in through companion fields: AdLauncher.start
 * stores the source, provider and config, then launches the activity, which reads them back in
 * onCreate. onCreate fills the views from the config, configures the WebView, then starts an
 * ExoPlayer video and a countdown and tells the provider's callback that the ad is showing.
 * Install-area and call-to-action clicks load the config's deep link in the WebView and report a
 * click. The first close press calls onAdFinished, which releases playback, reports exposure and
 * swaps to the display view; a second press finishes. onDestroy releases playback, clears the
 * provider's current ad and reports the close.
 */
package com.example.ad_lib.ad

import app.ads.CustomAdCountdownTimer
import app.ads.AdPlayerListener
import app.ads.AdWebViewClient
import app.network.NetworkMonitor
import ads.custom.AdConfigLoader
import ads.custom.WeightedAdProvider
import StringLookup.StringDecryptor
import app.analytics.CustomToast
import app.analytics.ThinkingTracker
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.example.ad_lib.R
import com.example.ad_lib.sdk.bean.CustomAdConfig
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView

/**
 * 自定义全屏广告页面
 * 支持视频播放、广告点击、广告关闭等功能
 */
class WCustomAdActivity : Activity() {

    companion object {
        /**
         * Static state shared between the launcher and the activity instance; a later start call
         * overwrites it for any instance still running.
         */
        var adProvider: WeightedAdProvider? = null
        lateinit var adConfig: CustomAdConfig
        /**
         * Default source until AdLauncher.start replaces it; setupPlayer compares it with a
         * decrypted constant to pick the countdown length.
         */
        var adSource = StringDecryptor.decrypt("", "")

        /**
         * 启动广告页面
         */
        object AdLauncher {
            // The fields must be assigned before startActivity, because the new instance reads
            // them in onCreate.
            fun start(activity: Activity, source: String, provider: WeightedAdProvider?, config: CustomAdConfig) {
                adSource = source
                adProvider = provider
                adConfig = config
                val intent = Intent(activity, WCustomAdActivity::class.java)
                activity.startActivity(intent)
            }

            // Throws UninitializedPropertyAccessException if start was never called in this
            // process, so onCreate checks hasConfig first.
            fun getConfig(): CustomAdConfig = adConfig

            fun hasConfig() = ::adConfig.isInitialized
        }

        /**
         * 用指定应用打开链接
         */
        fun openIntent(activity: WCustomAdActivity, url: String, packageName: String) {
            // An empty url is skipped; otherwise the intent is limited to packageName, and if no
            // activity there can handle it, the exception is only printed.
            if (url.isNotEmpty()) {
                val intent = Intent(StringDecryptor.decrypt("", ""))
                intent.data = Uri.parse(url)
                intent.setPackage(packageName)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * 关闭按钮点击
         */
        fun onCloseClick(activity: WCustomAdActivity, view: View) {
            // Two-step close: while the video phase is active, the press ends it through
            // onAdFinished, which sets finished, so the next press closes the page.
            if (activity.finished) {
                activity.finish()
            } else {
                activity.onAdFinished()
            }
        }

        /**
         * 赞助按钮点击
         */
        fun onSponsorClick(activity: WCustomAdActivity, view: View) {
            // TextUtils.isEmpty treats null and "" alike, so neither opens anything.
            val privacyUrl = AdConfigLoader.getAdPrivacy()
            if (!TextUtils.isEmpty(privacyUrl)) {
                val intent = Intent(StringDecryptor.decrypt("", ""))
                intent.data = Uri.parse(privacyUrl)
                activity.startActivity(intent)
            }
        }

        /**
         * 安装布局点击
         */
        fun onInstallClick(activity: WCustomAdActivity, view: View) {
            activity.handleAdClick()
        }

        /**
         * 语音按钮点击
         */
        fun onVoiceClick(activity: WCustomAdActivity, view: View) {
            // Only flips the flag; updateVoiceIcon applies it to both the player volume and the
            // icon.
            activity.isMute = !activity.isMute
            activity.updateVoiceIcon()
        }

        /**
         * CTA按钮点击
         */
        fun onCallToActionClick(activity: WCustomAdActivity, view: View) {
            activity.handleAdClick()
        }
    }

    // UI组件
    lateinit var tv_countdown: TextView
    /**
     * tv_countdown and iv_close are public, unlike the other views, so code outside this class can
     * reach them.
     */
    lateinit var iv_close: ImageView
    private lateinit var iv_voice: ImageView
    private lateinit var constraint_video_install: ConstraintLayout
    private lateinit var ll_display_view: LinearLayout
    private lateinit var webView: WebView

    // 播放器相关
    private var player: ExoPlayer? = null
    private var playerView: StyledPlayerView? = null
    private var playerControlView: PlayerControlView? = null

    // 状态相关
    private var isMute = false
    /**
     * Wall-clock time in milliseconds, set when onCreate passes the config check.
     */
    var currentTime = 0L
    /**
     * False during the video phase; set only by onAdFinished and read by onCloseClick.
     */
    private var finished = false
    private var countDownTimer: CustomAdCountdownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated after the process died, not started by AdLauncher: there is no ad to show
        if (!AdLauncher.hasConfig()) return finish()
        currentTime = System.currentTimeMillis()
        
        // 设置全屏和无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        
        setContentView(R.layout.wsdk_activity_custom_ad)

        // 初始化UI组件
        initViews()
        // Must follow initViews, because the listeners use the lateinit views it assigns.
        setupClickListeners()

        // 设置WebView
        setupWebView()
        
        // 初始化播放器
        setupPlayer()
    }

    /**
     * 初始化UI组件
     */
    private fun initViews() {
        tv_countdown = findViewById(R.id.tv_countdown)
        iv_close = findViewById(R.id.iv_close)
        iv_voice = findViewById(R.id.iv_voice)
        constraint_video_install = findViewById(R.id.constraint_video_install)
        ll_display_view = findViewById(R.id.ll_display_view)
        webView = findViewById(R.id.webView)

        val iv_app_icon: ImageView = findViewById(R.id.iv_app_icon)
        val mediaAppIcon: ImageView = findViewById(R.id.ad_app_icon)

        // 加载应用图标
        if (AdLauncher.getConfig().appIconUrl.startsWith(StringDecryptor.decrypt("", ""))) {
            // The same config value is treated as a URL when it starts with the decrypted prefix,
            // and otherwise as a resource name looked up in this app's package, with the resource
            // type also decrypted.
            Glide.with(baseContext).load(AdLauncher.getConfig().appIconUrl).into(iv_app_icon)
            Glide.with(baseContext).load(AdLauncher.getConfig().appIconUrl).into(mediaAppIcon)
        } else {
            Glide.with(baseContext).load(resources.getIdentifier(AdLauncher.getConfig().appIconUrl, StringDecryptor.decrypt("", ""), packageName)).into(iv_app_icon)
            Glide.with(baseContext).load(resources.getIdentifier(AdLauncher.getConfig().appIconUrl, StringDecryptor.decrypt("", ""), packageName)).into(mediaAppIcon)
        }
        
        // 设置应用信息
        findViewById<TextView>(R.id.tv_app_name).text = AdLauncher.getConfig().appName
        // The app name feeds both tv_app_name and ad_headline, and the description feeds both
        // tv_app_desc and ad_desc, so the video-phase and display-phase layouts show the same
        // text.
        findViewById<TextView>(R.id.tv_app_desc).text = AdLauncher.getConfig().adDescription
        findViewById<TextView>(R.id.ad_headline).text = AdLauncher.getConfig().appName
        findViewById<RatingBar>(R.id.ad_stars).rating = AdLauncher.getConfig().rating
        findViewById<TextView>(R.id.ad_title).text = AdLauncher.getConfig().adTitle
        findViewById<TextView>(R.id.ad_desc).text = AdLauncher.getConfig().adDescription

        // 加载横幅图片
        val imageView: ImageView = findViewById(R.id.iv_banner)
        // Same URL-or-resource-name rule as the icons above.
        if (AdLauncher.getConfig().bannerUrl.startsWith(StringDecryptor.decrypt("", ""))) {
            Glide.with(baseContext).load(AdLauncher.getConfig().bannerUrl).into(imageView)
        } else {
            Glide.with(baseContext).load(resources.getIdentifier(AdLauncher.getConfig().bannerUrl, StringDecryptor.decrypt("", ""), packageName)).into(imageView)
        }
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        iv_voice.setOnClickListener { onVoiceClick(this, it) }
        iv_close.setOnClickListener { onCloseClick(this, it) }
        findViewById<ImageView>(R.id.iv_sponsor).setOnClickListener { onSponsorClick(this, it) }
        constraint_video_install.setOnClickListener { onInstallClick(this, it) }
        findViewById<Button>(R.id.ad_call_to_action).setOnClickListener { onCallToActionClick(this, it) }
    }

    /**
     * 设置WebView
     */
    private fun setupWebView() {
        val webSettings = webView.settings
        // JavaScript, DOM storage and script-opened windows are enabled so pages loaded from the
        // deep link in handleAdClick can run; navigation is handled by AdWebViewClient.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.allowFileAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true
        webSettings.defaultTextEncodingName = StringDecryptor.decrypt("", "")
        webView.webViewClient = AdWebViewClient(this)
    }

    /**
     * 初始化播放器
     */
    private fun setupPlayer() {
        player = ExoPlayer.Builder(this).build()
        playerView = findViewById(R.id.playerView)
        // The view's built-in controls are hidden; a separate PlayerControlView is bound to the
        // same player below.
        playerView?.useController = false
        playerControlView = findViewById(R.id.player_control_view)
        // AdPlayerListener receives this activity, so player events can call back into it.
        player?.addListener(AdPlayerListener(this))
        playerControlView?.player = player
        playerView?.player = player

        val mediaItem = MediaItem.fromUri(AdLauncher.getConfig().videoUrl)
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.play()
        // Runs after the player exists, so the initial volume matches isMute: 1f on first launch.
        updateVoiceIcon()

        tv_countdown.visibility = View.VISIBLE
        // Example: if adSource equals the decrypted constant, the timer gets 15000 + 1000 = 16000
        // ms; otherwise 5000 + 1000 = 6000 ms.
        val duration = if (adSource == StringDecryptor.decrypt("", "")) 15000L else 5000L
        countDownTimer = CustomAdCountdownTimer(this, duration + 1000)
        countDownTimer?.start()

        // Reports that the ad is showing, using the source stored by AdLauncher.start.
        val callback = adProvider?.callback
        callback?.dispatchAdEvent(adSource)

        ThinkingTracker.trackTwoStringEvent(AdLauncher.getConfig().packName, AdLauncher.getConfig().videoUrl)
    }

    override fun onDestroy() {
        // releasePlayer leaves every field null afterwards, so it is harmless here even after
        // onAdFinished already ran it.
        releasePlayer()
        adProvider?.currentAd = null
        val callback = adProvider?.callback
        // Always reports the close with true, whether or not the video phase finished.
        callback?.reportAdClose(true, adSource)
        super.onDestroy()
    }

    /**
     * 处理返回键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is swallowed, so the page can only be left through the close button; other keys
        // keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true // 禁用返回键
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses while the page is hidden and resumes in onResume; after releasePlayer
        // the null player makes both calls no-ops.
        playerView?.onPause()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        playerView?.onResume()
        player?.play()
    }

    /**
     * 释放播放器
     */
    private fun releasePlayer() {
        // The timer is cancelled before the player is released; each reference is nulled so a
        // repeat call does nothing.
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
        if (player != null) {
            player?.release()
            player = null
        }
        if (playerView != null) {
            // Views are detached from the released player and hidden, leaving the display layout
            // visible.
            playerView?.player = null
            playerView?.visibility = View.GONE
        }
        if (playerControlView != null) {
            playerControlView?.player = null
            playerControlView?.visibility = View.GONE
        }
    }

    /**
     * 处理广告点击
     */
    private fun handleAdClick() {
        // Offline, only a decrypted toast message is shown, and no tracking, navigation or click
        // report happens.
        if (NetworkMonitor.isConnected()) {
            ThinkingTracker.trackStringPairEvent(AdLauncher.getConfig().packName, AdLauncher.getConfig().videoUrl)
            // The deep link opens inside the embedded WebView, not in an external app.
            webView.loadUrl(AdLauncher.getConfig().deepLink)

            val callback = adProvider?.callback
            callback?.reportAdClick(adSource)
        } else {
            CustomToast.show(StringDecryptor.decrypt("", ""))
        }
    }

    /**
     * 广告播放完成处理
     */
    fun onAdFinished() {
        // Set first, so a later close press finishes the activity instead of calling this method
        // again.
        finished = true
        releasePlayer()

        val callback = adProvider?.callback
        // Exposure is reported when the video phase ends, not when the ad first appears.
        callback?.reportAdExpose(adSource)

        // Swaps the video-phase controls for the display view populated in initViews.
        iv_voice.visibility = View.GONE
        constraint_video_install.visibility = View.GONE
        ll_display_view.visibility = View.VISIBLE
    }

    /**
     * 更新语音图标
     */
    private fun updateVoiceIcon() {
        // The volume is set on the player only if it still exists; the icon is updated either way.
        if (isMute) {
            player?.volume = 0f
            iv_voice.setImageResource(R.drawable.wsdk_ad_voice_mute)
        } else {
            player?.volume = 1f
            iv_voice.setImageResource(R.drawable.wsdk_ad_voice)
        }
    }
}
