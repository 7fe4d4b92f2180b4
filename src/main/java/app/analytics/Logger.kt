/*
 * Gates debug output, so messages reach Logcat only in debug mode or when the config log switch is
 * 1.
 */
package app.analytics

import android.util.Log

import adconfig.AdConfigLoader
import ads.AdContext
import StringLookup.StringDecryptor as StringCipher

object Logger {

    @JvmField
    val tag = StringCipher.decrypt("", "")

    fun log(msg: String?) {
        log(tag, msg)
    }

    fun log(key: String, msg: String?) {
        if (!(AdContext.debugMode || (AdConfigLoader.logSwitch == 1))) {
            return
        }
        // Null messages are dropped even when logging is enabled.
        msg?.let { Log.d(key, it, null) }
    }
}
