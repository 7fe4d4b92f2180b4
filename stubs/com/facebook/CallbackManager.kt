// Stand-in for Facebook's CallbackManager: hands an activity result to the login or share handler registered for its request code.
// A result whose data holds an "error" extra ends that login or share with the error.
package com.facebook

import android.content.Intent

class CallbackManager private constructor() {

    private val handlers = HashMap<Int, (Int, String?) -> Unit>()

    internal fun register(requestCode: Int, handler: (resultCode: Int, error: String?) -> Unit) {
        handlers[requestCode] = handler
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode, data?.getStringExtra("error"))
        return true
    }

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
