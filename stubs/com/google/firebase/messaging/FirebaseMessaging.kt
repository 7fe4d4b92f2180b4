// Stand-in for Firebase Messaging's FirebaseMessaging: `token` is the value a test gave provideToken, or a failed task without one.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseMessaging private constructor() {

    @Volatile
    private var current: String? = null

    /**
     * Unlike the real SDK, no token is fetched; the task fails unless provideToken set one.
     */
    val token: Task<String>
        get() {
            val source = TaskCompletionSource<String>()
            val value = current
            if (value != null) {
                source.setResult(value)
            } else {
                source.setException(IllegalStateException("no FCM token was provided"))
            }
            return source.task
        }

    /** Sets (or with null clears) the token that [token] answers with. */
    fun provideToken(value: String?) {
        current = value
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
