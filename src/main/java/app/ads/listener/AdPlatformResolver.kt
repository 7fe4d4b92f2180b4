package app.ads.listener

import ad.sdk.AdSdkManager
import ads.custom.SplashAdStrategy
import ads.levelplay.ThirdPartyAdPlatform
import StringLookup.StringDecryptor

class AdPlatformResolver {

    fun resolvePlatform(name: String): AdPlatform? {
        return when (name) {
            StringDecryptor.decrypt("", "") -> ThirdPartyAdPlatform
            StringDecryptor.decrypt("", "") -> SplashAdStrategy
            StringDecryptor.decrypt("", "") -> AdSdkManager
            else -> null
        }
    }
}
