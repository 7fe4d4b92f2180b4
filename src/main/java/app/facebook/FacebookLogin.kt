/*
 * Runs a Facebook read-permission login from an Activity, then chains two asynchronous Graph
 * requests. The first is a "me" request for the profile, and the second is sent under the returned
 * id only when that id is non-empty; FbProfileResponseHandler parses its response.
 * FacebookInfoCallback then reports a FaceBookInfo through AdContext.callback and stores it as
 * JSON in AdPrefs, whether or not an avatar URL was found. A cancelled or failed login goes to the
 * same host callback. The host has to pass activity results to the CallbackManager from
 * getCallbackManager, or the login callbacks are not delivered.
 */
package app.facebook

import android.app.Activity
import android.os.Bundle
import ads.AdContext
import app.analytics.Logger as AdLogger
import app.analytics.AdPrefs
import app.analytics.InfoJsonMapper
import StringLookup.StringDecryptor
import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject

object FacebookLogin {

    /**
     * Null until login runs; each login call replaces it with a new instance.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Returns the manager made by the latest login call, or null if login has not run yet.
     */
    fun getCallbackManager(): CallbackManager? {
        return callbackManager
    }

    /**
     * Initialises the SDK, creates the manager, starts the login and registers the callback, in
     * that order. The result arrives later through the manager, so registering after starting
     * still catches it. Any exception here is printed and swallowed, and the host then gets no
     * callback at all.
     */
    fun login(activity: Activity) {
        try {
            // The completion lambda only writes a log entry.
            FacebookSdk.sdkInitialize(AdContext.application) { logFbEvent() }
            callbackManager = CallbackManager.Factory.create()
            LoginManager
                .getInstance()
                .logInWithReadPermissions(activity, listOf(StringDecryptor.decrypt(
                    "", ""
                )))

            // The callback is registered on the LoginManager singleton, and each login call
            // registers again with the new manager.
            LoginManager.getInstance()
                .registerCallback(
                    callbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onCancel() {
                            AdLogger.log(AdLogger.tag, StringDecryptor.decrypt(
                                "", ""
                            ))
                            // A cancel reports to the host with no data, and nothing is stored.
                            AdContext.callback?.onFbCancel()
                        }

                        override fun onError(error: FacebookException) {
                            AdLogger.log(
                                StringDecryptor.decrypt(
                                    "", ""
                                ) + error.message
                            )
                            // Falls back to a fixed string when the exception has no message.
                            AdContext.callback?.onFbError(error.message ?: StringDecryptor.decrypt(
                                "", ""
                            ))
                        }

                        override fun onSuccess(loginResult: LoginResult) {
                            // Only a successful login continues, passing its token on to fetch the
                            // profile.
                            handleAccessToken(loginResult.accessToken)
                        }
                    }
                )

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private fun logFbEvent() {
        AdLogger.log(AdLogger.tag, StringDecryptor.decrypt(
            "", ""
        ))
    }

    private fun handleAccessToken(token: AccessToken) {
        fetchProfile(token)
    }

    private fun fetchProfile(token: AccessToken) {
        // The lambda runs once the request completes and receives the parsed JSON, which may be
        // null.
        val request = GraphRequest.newMeRequest(token) { jsonObject, response ->
            onProfileFetched(jsonObject, response)
        }
        val bundle = Bundle()
        bundle.putString(
            StringDecryptor.decrypt(
                "", ""
            ),
            StringDecryptor.decrypt(
                "", ""
            )
        )
        // The parameters must be set before executeAsync for the request to carry them.
        request.parameters = bundle
        request.executeAsync()
    }

    private fun onProfileFetched(jsonObject: JSONObject?, response: GraphResponse?) {
        // A null object ends the flow quietly: the host is not notified and nothing is saved.
        if (jsonObject == null) return

        AdLogger.log(StringDecryptor.decrypt(
            "", ""
        ) + jsonObject)

        // optString returns "" rather than null for a missing key, so a missing id ends up empty
        // and the check below filters it out.
        val id = jsonObject.optString(StringDecryptor.decrypt(
            "", ""
        ))
        val name = jsonObject.optString(StringDecryptor.decrypt(
            "", ""
        ))

        // The value is read two objects deep, and a missing level at any step gives "" through the
        // elvis operator.
        val email = jsonObject.optJSONObject(StringDecryptor.decrypt(
            "", ""
        ))?.optJSONObject(StringDecryptor.decrypt(
            "", ""
        ))?.optString(StringDecryptor.decrypt(
            "", ""
        ))
            ?: ""

        // The info is built before the second request, and the callback fills in avatarUrl later.
        val info = FaceBookInfo(id, name, email)
        val callback = FacebookInfoCallback(info)
        // With an empty id no second request is sent, so the host never receives onFbSuccess.
        if (id != null && id.isNotEmpty()) {
            val parameters = Bundle().apply {
                putBoolean(
                    StringDecryptor.decrypt(
                        "", ""
                    ), false
                )
                putString(
                    StringDecryptor.decrypt(
                        "", ""
                    ),
                    StringDecryptor.decrypt(
                        "", ""
                    )
                )
                putString(
                    StringDecryptor.decrypt(
                        "", ""
                    ),
                    StringDecryptor.decrypt(
                        "", ""
                    )
                )
                putString(
                    StringDecryptor.decrypt(
                        "", ""
                    ),
                    StringDecryptor.decrypt(
                        "", ""
                    )
                )
            }
            // Uses AccessToken.getCurrentAccessToken() rather than the token passed in; the path
            // is "/" plus the id plus a fixed suffix.
            val avatarRequest = GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/$id" + StringDecryptor.decrypt(
                    "", ""
                ),
                parameters,
                HttpMethod.GET,
                FbProfileResponseHandler(callback)
            )
            AdLogger.log(StringDecryptor.decrypt(
                "", ""
            ) + avatarRequest.version)
            avatarRequest.executeAsync()
        }
    }

    /**
     * Both outcomes report success to the host. The only difference is whether avatarUrl is set,
     * and on failure it stays as FaceBookInfo was constructed.
     */
    private class FacebookInfoCallback constructor(private val info: FaceBookInfo) :
        ProfileListener {
        override fun onAvatarLoaded(avatarUrl: String?) {
            // A null URL becomes "", so the stored JSON holds a string.
            info.avatarUrl = avatarUrl ?: ""
            // The host is notified before the info is saved to AdPrefs.
            AdContext.callback?.onFbSuccess(info)
            val infoJson = InfoJsonMapper.toJson(info)
            AdPrefs.getInstance().put(StringDecryptor.decrypt(
                "", ""
            ), infoJson)
        }

        override fun onFailure() {
            AdContext.callback?.onFbSuccess(info)
            val infoJson = InfoJsonMapper.toJson(info)
            AdPrefs.getInstance().put(StringDecryptor.decrypt(
                "", ""
            ), infoJson)
        }
    }

    /**
     * For each response, FbProfileResponseHandler calls exactly one of these methods.
     */
    interface ProfileListener {
        fun onAvatarLoaded(avatarUrl: String?)
        fun onFailure()
    }
}
