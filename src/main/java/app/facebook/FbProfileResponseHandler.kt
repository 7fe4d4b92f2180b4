/*
 * Parses the second Graph response for FacebookLogin. It calls onFailure on a response error, on
 * missing JSON or when parsing throws. Otherwise it calls onAvatarLoaded with a string read two
 * objects deep.
 */
package app.facebook

import app.analytics.Logger as AdLogger
import StringLookup.StringDecryptor
import com.facebook.GraphRequest
import com.facebook.GraphResponse

class FbProfileResponseHandler(private val listener: FacebookLogin.ProfileListener) :
    GraphRequest.Callback {
    public override fun onCompleted(response: GraphResponse) {
        if (response.error != null) {
            listener.onFailure()
            return
        }
        val data = response.jsonObject
        if (data == null) {
            listener.onFailure()
            return
        }
        AdLogger.log(StringDecryptor.decrypt("", "") + data)
        var avatarUrl: String? = ""
        // getJSONObject and getString throw when a key is missing, and the catch turns that into
        // onFailure instead of a default value.
        try {
            avatarUrl = data
                .getJSONObject(StringDecryptor.decrypt("", ""))
                .getString(StringDecryptor.decrypt("", ""))
            AdLogger.log(StringDecryptor.decrypt("", "") + avatarUrl)
        } catch (exception: Exception) {
            listener.onFailure()
            return
        }
        listener.onAvatarLoaded(avatarUrl)
    }

}
