// Stand-in for Facebook's LoginResult: the access token of a successful login.
package com.facebook.login

import com.facebook.AccessToken

/**
 * Facebook's also carries the granted and denied permissions.
 */
class LoginResult(val accessToken: AccessToken)
