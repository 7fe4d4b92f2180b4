// Stand-in for Facebook's LoginManager: a started login ends at onActivityResult(REQUEST_CODE, ...): success with the AccessToken a test set, the error a result carries, else cancel.
package com.facebook.login

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginManager private constructor() {

    private var pending = false

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        // Opens no login screen, unlike Facebook's; the login only waits for a result carrying
        // REQUEST_CODE.
        pending = true
    }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        callbackManager?.register(REQUEST_CODE) { resultCode, error ->
            if (pending) {
                pending = false
                val token = AccessToken.getCurrentAccessToken()
                if (error != null) {
                    callback.onError(FacebookException(error))
                } else if (token != null && resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(LoginResult(token))
                } else {
                    callback.onCancel()
                }
            }
        }
    }

    companion object {
        /** Request code whose activity result ends a login. */
        const val REQUEST_CODE = 0xFB0

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
