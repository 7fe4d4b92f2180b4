// Stand-in for Facebook's FacebookCallback: the outcome of a login or a share.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}
