/*
 * Reads the device advertising ID through Google Play services, keeps it in AdIdHolder, saves a
 * non-empty value to AdPrefs and then calls ThinkingTracker.loginStoredUser. getAdvertisingIdInfo
 * blocks, so AdIdHolder.fetchAdvertisingId runs fetch on the IO dispatcher.
 */
package app.analytics

import android.content.Context
import android.text.TextUtils

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

import java.io.IOException

import StringLookup.StringDecryptor as StringCipher

class AdIdFetcher(
    private val context: Context
) {

    /**
     * 同步获取
     */
    fun fetch() {
        // Every failure is logged and turned into null, so fetch does not throw here; it returns
        // early below and leaves the stored ID and the login step untouched.
        val adInfo = try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: IOException) {
            Logger.log(StringCipher.decrypt("", ""))
            null
        } catch (e: GooglePlayServicesNotAvailableException) {
            Logger.log(StringCipher.decrypt("", ""))
            null
        } catch (e: Exception) {
            Logger.log(StringCipher.decrypt("", "") + e)
            null
        }
        adInfo ?: return
        AdIdHolder.setAdvertisingId(adInfo.id)
        Logger.log(StringCipher.decrypt("", "") + AdIdHolder.getAdvertisingId() + StringCipher.decrypt("", ""))
        // A null or empty ID is kept in memory but not written, so a value saved earlier in prefs
        // survives.
        if (!TextUtils.isEmpty(AdIdHolder.getAdvertisingId())) {
            AdPrefs.getInstance().putString(StringCipher.decrypt("", ""), AdIdHolder.getAdvertisingId())
        }
        //重走登录流程
        ThinkingTracker.loginStoredUser()
    }
}
