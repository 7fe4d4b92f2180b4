package app.ads.listener

import android.app.Activity
import StringLookup.StringDecryptor

abstract class AdPlatform {

    abstract fun isSupported(): Boolean

    @Suppress("SpellCheckingInspection")
    fun fromName(name: String): AdLoader2? {
        return when (name) {
            StringDecryptor.decrypt("", "") -> createInterstitialLoader()
            StringDecryptor.decrypt("", "") -> createRewardedLoader()
            StringDecryptor.decrypt("", "") -> createNativeLoader()
            StringDecryptor.decrypt("", "") -> {
                release()
                null
            }

            StringDecryptor.decrypt("", "") -> createLoader()
            StringDecryptor.decrypt("", "") -> createBannerLoader()
            else -> null
        }
    }

    abstract fun showAd(activity: Activity, unitId: String)


    abstract fun createLoader(): AdLoader2?

    abstract fun createBannerLoader(): AdLoader2?

    abstract fun createInterstitialLoader(): AdLoader2?

    abstract fun createRewardedLoader(): AdLoader2?

    abstract fun createNativeLoader(): AdLoader2?

    abstract fun release()
}
