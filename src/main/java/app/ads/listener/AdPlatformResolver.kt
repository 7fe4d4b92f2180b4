/*
 * Maps a decrypted platform name to one of three platform objects, and returns null for any other
 * name.
 */
package app.ads.listener

import ad.sdk.AdMobPlatform
import ads.custom.CustomAdPlatform
import ads.levelplay.IronSourcePlatform
import StringLookup.StringDecryptor

class AdPlatformResolver {

    fun resolvePlatform(name: String): AdPlatform? {
        return when (name) {
            StringDecryptor.decrypt("", "") -> IronSourcePlatform
            StringDecryptor.decrypt("", "") -> CustomAdPlatform
            StringDecryptor.decrypt("", "") -> AdMobPlatform
            else -> null
        }
    }
}
