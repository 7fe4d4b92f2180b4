// Stand-in for the analytics SDK's TDConfig: app id, server URL, time zone and mode of one tracking project.
package cn.thinkingdata.android

import android.content.Context
import java.util.TimeZone

class TDConfig private constructor(val context: Context, val appId: String, val serverUrl: String) {

    internal var timeZone: TimeZone = TimeZone.getDefault()
    internal var mode: ModeEnum = ModeEnum.NORMAL

    enum class ModeEnum {
        /**
         * Only NORMAL here; the ThinkingData SDK also has DEBUG and DEBUG_ONLY.
         */
        NORMAL
    }

    fun setDefaultTimeZone(zone: TimeZone) {
        timeZone = zone
    }

    fun setMode(mode: ModeEnum) {
        this.mode = mode
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context, appId: String, serverUrl: String): TDConfig =
            TDConfig(context.applicationContext ?: context, appId, serverUrl)
    }
}
