/*
 * Reads the width of an Activity's default display through its window manager.
 */
package app.analytics

import android.app.Activity

object ScreenUtils {
    /**
     * 获取屏幕宽度 返回的是像素值
     */
    @Suppress("DEPRECATION")
    fun getScreenWidth(activity: Activity): Int {
        return activity.windowManager.defaultDisplay.width
    }
}
