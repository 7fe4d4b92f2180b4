package app.analytics

import android.util.Log

import adconfig.AdConfigSource
import app.ads.AppContext
import cipher.StringCipher

object Logger {

    @JvmField
    val tag = StringCipher.decrypt("", "")

    fun log(msg: String?) {
        log(tag, msg)
    }

    fun log(key: String, msg: String?) {
        val context = AppContext.application
        if (!(AppContext.isDebugMode() || (AdConfigSource.getEnv() == 1))) {
            return
        }
        msg?.let { Log.d(key, it, null) }
    }
}
