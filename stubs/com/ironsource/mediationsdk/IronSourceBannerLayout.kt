// Stand-in for IronSource's IronSourceBannerLayout: the banner view; it holds the listener its load answers to.
package com.ironsource.mediationsdk

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener

class IronSourceBannerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    internal var bannerListener: LevelPlayBannerListener? = null

    fun setLevelPlayBannerListener(listener: LevelPlayBannerListener?) {
        bannerListener = listener
    }
}
