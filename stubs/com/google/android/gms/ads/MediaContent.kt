// Stand-in for Google Mobile Ads' MediaContent: the media of a native ad; these ads carry no video.
package com.google.android.gms.ads

class MediaContent {
    val videoController: VideoController? = VideoController()

    /**
     * Always false here, unlike the real SDK.
     */
    fun hasVideoContent(): Boolean = false
}
