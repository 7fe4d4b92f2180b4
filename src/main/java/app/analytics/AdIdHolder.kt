/*
 * Holds the advertising ID for the whole process. It reads memory first and falls back to AdPrefs,
 * and fetchAdvertisingId refreshes both in the background.
 */
package app.analytics

import android.app.Application
import android.text.TextUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import StringLookup.StringDecryptor as StringCipher

object AdIdHolder {

    @JvmField
    var advertisingId: String? = null

    fun getAdvertisingId(): String? {
        return advertisingId
    }

    fun loadAdvertisingId(): String? {
        // Null and empty both fall through to the saved value, and the result is cached, so prefs
        // are read again only while the ID stays empty.
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = AdPrefs.getInstance().prefs.getString(StringCipher.decrypt("", ""), null)
        }
        return advertisingId
    }

    fun setAdvertisingId(id: String?) {
        advertisingId = id
    }

    fun fetchAdvertisingId(application: Application) {
        // A new scope on the IO dispatcher keeps the blocking fetch off the caller's thread.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            AdIdFetcher(application).fetch()
        }
    }
}
