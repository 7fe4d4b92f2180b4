/*
 * Loads a LevelPlay banner and places it in the current activity's content view. loadAd drops
 * repeated requests, creates a new banner layout, attaches a listener and passes the SDK load to
 * AppRuntime.runLater. When the listener's onAdLoaded fires, it sets the loaded flag and calls
 * showAd. showAd posts addBanner onto the content view. close posts removeBanners, which detaches
 * and destroys shown banners and resets the adapter to idle. The loaded flag, the banner reference
 * and the inherited state, callback and loadStartTime are shared by the adapter's methods, the
 * listener and the companion helpers.
 */
package ads.levelplay

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import app.ads.AdDisplayManager
import ads.AdContext as AppContext
import app.ads.listener.AdCallback
import app.ads.listener.AdState
import app.ads.listener.CloseableProvider
import app.analytics.AppRuntime
import app.analytics.Logger
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import StringLookup.StringDecryptor

class BannerAdapter : CloseableProvider() {
    /**
     * Set only by the listener's load callbacks. It is cleared on load failure, on leaving the app
     * and on removal. isReady needs it together with a non-null banner.
     */
    private var loaded: Boolean = false
    var banner: IronSourceBannerLayout? = null

    public override fun close() {

        val activity:Activity? = AppContext.currentActivity.get()

        if (activity == null) return

        val vg = activity.findViewById<ViewGroup>(android.R.id.content)
        // Removal is posted to the content view's queue, so it runs on the UI thread after this
        // call returns.
        vg?.post {
            removeBanners(vg, this)
        }
    }

    public override fun preLoad() {
        loadAd(adUnitId, callback)
    }

    public override fun isReady(): Boolean {

        // Both conditions are needed, because a banner exists from creation but only counts as
        // ready after onAdLoaded.
        val ready: Boolean = (banner != null) && loaded

        if (ready) {
            // Side effect: a ready check promotes state to READY, but a false result never lowers
            // it.
            state = AdState.READY
        }

        return ready
    }

    public override fun showAd(placement: String) {
        // Nothing is shown unless AdDisplayManager reports it is showing, even when a banner has
        // loaded.
        if (!AdDisplayManager.isShowing()) {
            return
        }

        val activity:Activity? = AppContext.currentActivity.get()

        if (activity == null) return

        if (!isReady()) return

        val layout = banner
        // A banner that is already visible is not added a second time.
        if (layout == null || layout.isShown) {
            return
        }

        val vg: ViewGroup? = activity.findViewById<ViewGroup>(android.R.id.content)
        vg?.post {
            addBanner(this, vg)

        }

    }

    public override fun loadAd(adUnitId: String?, callback: AdCallback?) {
        this.adUnitId = adUnitId
        this.callback = callback


        // Repeated requests are dropped. Both a ready banner and a load in progress return before
        // any timeout is scheduled or any new banner is created.
        if (isReady()) {
            Logger.log(StringDecryptor.decrypt("", ""))
            return
        }

        if (state == AdState.LOADING) {
            Logger.log(StringDecryptor.decrypt("", ""))
            return
        }

        // The timeout is armed before state becomes LOADING. The listener's onAdLoaded and
        // onAdLoadFailed cancel it.
        scheduleTimeout()
        state = AdState.LOADING

        loadStartTime = System.currentTimeMillis()




        val activity:Activity? = AppContext.currentActivity.get()

        if (activity == null) {
            state = AdState.IDLE
            return
        }


        // --- Build listener & banner view ---
        val adSize = ISBannerSize.BANNER

        val created = IronSource.createBanner(activity, adSize)


        // If the SDK cannot create a layout, an error is reported and no load request is made.
        if (created == null) {
            if (callback != null) {
                callback.reportAdError(null, StringDecryptor.decrypt("", ""))

            }
            return
        }


        // Any previous banner is detached and destroyed before the new one replaces it, so the
        // adapter holds one layout at a time.
        banner?.let { (it.parent as? ViewGroup)?.removeView(it); IronSource.destroyBanner(it) }
        banner = created

        banner?.setLevelPlayBannerListener(object : LevelPlayBannerListener {
            override fun onAdClicked(adInfo: AdInfo?) {
                if (callback != null) {
                    callback.reportAdClick(StringDecryptor.decrypt("", ""))
                }
            }

            override fun onAdLeftApplication(adInfo: AdInfo?) {
                // Leaving the app is treated as a close, reported with false, and the banner must
                // be loaded again before it counts as ready.
                loaded = false
                state = AdState.IDLE


                if (callback != null) {
                    callback.reportAdClose(false, StringDecryptor.decrypt("", ""))
                }
            }

            override fun onAdScreenDismissed(adInfo: AdInfo?) {

            }

            override fun onAdLoadFailed(error: IronSourceError?) {
                loaded = false
                cancelTimeout()
                state = AdState.IDLE
                // Posts removal of any shown banner, so a failed load leaves nothing on screen.
                close()

                if (callback != null) {
                    val errorCode = error?.errorCode
                    val errorMessage = error?.errorMessage
                    callback.reportAdError(errorCode, errorMessage)
                }

                loadStartTime = System.currentTimeMillis()
            }

            override fun onAdLoaded(adInfo: AdInfo?) {
                loaded = true
                cancelTimeout()
                state = AdState.READY


                if (callback != null) {
                    // Reports the time since loadAd set loadStartTime, converted with
                    // millisToSeconds.
                    callback.reportAdLoaded(this@BannerAdapter, millisToSeconds(System.currentTimeMillis() - loadStartTime))
                }

                loadStartTime = System.currentTimeMillis()
                // A loaded banner is shown straight away, subject to the checks in showAd.
                showAd(StringDecryptor.decrypt("", ""))
            }

            override fun onAdScreenPresented(adInfo: AdInfo?) {
                if (callback != null) {
                    callback.dispatchAdEvent(StringDecryptor.decrypt("", ""))
                }
            }
        })

        // The SDK load goes through AppRuntime.runLater. reportAdRequest below is called in either
        // case.
        AppRuntime.runLater {
            loadBanner(this)
        }



        if (callback != null) {
            callback.reportAdRequest()
        }
    }

    companion object  {
        // Removes every banner currently shown in the given container.
        private fun removeBanners(vg: ViewGroup, adapter: BannerAdapter) {
            for (view in vg.children) {
                if (view is IronSourceBannerLayout) {
                    // Only visible banners are removed. Each removal destroys the view, resets the
                    // adapter to IDLE and reports a close.
                    if (view.isShown) {
                        vg.removeView(view)
                        IronSource.destroyBanner(view)
                        adapter.loaded = false
                        adapter.state = AdState.IDLE
                        adapter.banner = null
                        if (adapter.callback != null) {
                            adapter.callback?.reportAdClose(false, StringDecryptor.decrypt("", ""))
                        }
                    }
                }
            }
        }

        private fun loadBanner(adapter: BannerAdapter) {
            // Loads whatever banner the adapter holds when the deferred task runs.
            IronSource.loadBanner(adapter.banner)
        }

        private fun addBanner(adapter: BannerAdapter, vg: ViewGroup) {
            // add into layout
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            // A showType of 0 puts the banner at the bottom; any other value puts it at the top.
            lp.gravity = if (AdDisplayManager.showType == 0) android.view.Gravity.BOTTOM else android.view.Gravity.TOP
            adapter.banner?.layoutParams = lp
            adapter.banner?.setBackgroundColor(Color.WHITE)

            // A banner that already has a parent is not added again, and dispatchAdEvent fires
            // only when an add actually happens.
            if (adapter.banner?.parent == null) {
                if (adapter.banner != null) {
                    vg.addView(adapter.banner)
                    if (adapter.callback != null) {
                        adapter.callback?.dispatchAdEvent()
                    }
                }
            }
        }
    }
}
