// Stand-in for Facebook's ShareDialog: a shown share ends at onActivityResult(REQUEST_CODE, ...): the error a result carries, success on RESULT_OK, else cancel.
package com.facebook.share.widget

import android.app.Activity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent

class ShareDialog(activity: Activity) {

    private var shown: ShareLinkContent? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        callbackManager.register(REQUEST_CODE) { resultCode, error ->
            if (shown != null) {
                shown = null
                if (error != null) callback.onError(FacebookException(error))
                else if (resultCode == Activity.RESULT_OK) callback.onSuccess(Sharer.Result()) else callback.onCancel()
            }
        }
    }

    /**
     * Only records the content; unlike Facebook's ShareDialog, no share dialog or activity is
     * opened.
     */
    fun show(content: ShareLinkContent) {
        shown = content
    }

    companion object {
        /** Request code whose activity result ends a share. */
        const val REQUEST_CODE = 0xFB1
    }
}
