// Stand-in for Facebook's AccessToken: the signed-in account is only the token a test sets with setCurrentAccessToken.
package com.facebook

/**
 * Facebook's AccessToken also requires an application id, permissions and expiry dates.
 */
class AccessToken(val token: String, val userId: String) {

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}
