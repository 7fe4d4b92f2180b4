/*
 * Sends every navigation of the ad's WebView to WCustomAdActivity.openIntent, together with the
 * Play Store package.
 */
package app.ads

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.ad_lib.ad.WCustomAdActivity
import com.google.android.gms.common.GooglePlayServicesUtilLight

/** Hidden WebView of the custom full-screen ad: the page its click link leads to is opened in the store. */
class AdWebViewClient(private val activity: WCustomAdActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        WCustomAdActivity.openIntent(activity, request.url.toString(), GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE)
        // Returning true stops the WebView from loading the URL itself, so the page never opens
        // inside it.
        return true
    }
}
