// Stand-in for Facebook's ShareLinkContent: a link and a quote to share.
package com.facebook.share.model

import android.net.Uri

class ShareLinkContent private constructor(val contentUrl: Uri?, val quote: String?) {

    class Builder {
        private var url: Uri? = null
        private var text: String? = null

        fun setContentUrl(contentUrl: Uri?): Builder = apply { url = contentUrl }

        fun setQuote(quote: String?): Builder = apply { text = quote }

        fun build(): ShareLinkContent = ShareLinkContent(url, text)
    }
}
