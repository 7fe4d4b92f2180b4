/*
 * Base type for one ad network: subclasses report support, initialise with an activity and app
 * key, and build a loader for each ad format. fromName maps a decrypted format name to the
 * matching factory. One name releases the platform and yields null, and unknown names also yield
 * null.
 */
package app.ads.listener

import android.app.Activity
import StringLookup.StringDecryptor

abstract class AdPlatform {

    abstract fun isSupported(): Boolean

    @Suppress("SpellCheckingInspection")
    fun fromName(name: String): AdLoaderBase? {
        return when (name) {
            // The when branches are compared in order, so the first branch whose decrypted name
            // matches wins.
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

    abstract fun init(activity: Activity, appKey: String)


    abstract fun createLoader(): AdLoaderBase?

    abstract fun createBannerLoader(): AdLoaderBase?

    abstract fun createInterstitialLoader(): AdLoaderBase?

    abstract fun createRewardedLoader(): AdLoaderBase?

    abstract fun createNativeLoader(): AdLoaderBase?

    abstract fun release()
}
