// Stand-in for Facebook's CallbackManager: hands an activity result to the login or share handler registered for its request code.
package com.facebook

import android.content.Intent

class CallbackManager private constructor() {

    private val handlers = HashMap<Int, (Int) -> Unit>()

    internal fun register(requestCode: Int, handler: (resultCode: Int) -> Unit) {
        handlers[requestCode] = handler
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode)
        return true
    }

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
