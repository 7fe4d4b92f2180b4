// Stand-in for Google Mobile Ads' MediaView: the view in a native ad layout that holds the ad's media.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var mediaContent: MediaContent? = null
    private var imageScaleType: ImageView.ScaleType? = null

    /**
     * Only stores the content; unlike the real MediaView, no media is displayed.
     */
    fun setMediaContent(mediaContent: MediaContent?) {
        this.mediaContent = mediaContent
    }

    fun setImageScaleType(scaleType: ImageView.ScaleType?) {
        imageScaleType = scaleType
    }
}
