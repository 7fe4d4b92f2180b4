/*
 * Hands every navigation of the card's WebView to AdCardManager.startDeepLinkIntent, with the Play
 * Store package.
 */
package app.ads

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.gms.common.GooglePlayServicesUtilLight

/** Hidden WebView of the custom card: the page its click link leads to is opened in the store. */
class SimpleWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        AdCardManager.startDeepLinkIntent(request.url.toString(), GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE)
        // True keeps the WebView from loading the URL itself.
        return true
    }
}
