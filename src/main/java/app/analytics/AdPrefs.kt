/*
 * Wraps one private SharedPreferences file, opened lazily on first use, with small read and write
 * helpers. Writes use apply, so they are queued and the call returns without waiting for the disk.
 */
package app.analytics

import android.content.Context
import android.content.SharedPreferences
import ads.AdContext

/**
 * The SDK's SharedPreferences: counters, flags and stored values.
 */
object AdPrefs {

    const val KEY_COUNT = "splash_show_count"
    const val TOTAL_SHOW_COUNT_B = "total_show_count_b"
    // Interstitial shows, counted by LoggingAdListener and limited by AdContext.showInterstitial.
    const val KEY_INTERSTITIAL_SHOWN = "interstitial_shown_count"
    /**
     * Same key as KEY_INTERSTITIAL_SHOWN, so both names read and write one counter.
     */
    const val TOTAL_SHOW_COUNT_A = KEY_INTERSTITIAL_SHOWN
    // Card shows, counted by AdCardManager and limited by AdContext.showCardAd.
    const val KEY_CARD_SHOWN = "card_shown_count"

    /**
     * Opened on first access, which requires AdContext.application to be set already.
     */
    val prefs: SharedPreferences by lazy {
        AdContext.application.getSharedPreferences("ad_lib_prefs", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getInstance() = this

    @JvmStatic
    fun get() = this

    /**
     * A missing key reads as 0. putInt takes the value before the key.
     */
    fun getInt(key: String): Int = prefs.getInt(key, 0)

    fun putInt(value: Int, key: String) {
        prefs.edit().putInt(key, value).apply()
    }

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun put(key: String, value: String) = putString(key, value)

    /**
     * A flag that was never set reads as false.
     */
    fun isPurchased(key: String): Boolean = prefs.getBoolean(key, false)

    fun setProductFlag(flag: Boolean, key: String) {
        prefs.edit().putBoolean(key, flag).apply()
    }
}
