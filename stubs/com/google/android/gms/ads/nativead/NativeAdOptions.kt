// Stand-in for Google Mobile Ads' NativeAdOptions: native ad settings, built by its Builder.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

class NativeAdOptions private constructor(val videoOptions: VideoOptions?, val adChoicesPlacement: Int) {
    class Builder {
        private var videoOptions: VideoOptions? = null
        /**
         * The placement starts at 0 in this stub; the library's builder defaults to the top-right
         * corner.
         */
        private var adChoicesPlacement = 0

        fun setVideoOptions(videoOptions: VideoOptions): Builder {
            this.videoOptions = videoOptions
            return this
        }

        fun setAdChoicesPlacement(adChoicesPlacement: Int): Builder {
            this.adChoicesPlacement = adChoicesPlacement
            return this
        }

        fun build(): NativeAdOptions = NativeAdOptions(videoOptions, adChoicesPlacement)
    }
}
