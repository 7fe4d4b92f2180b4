// Stand-in for Firebase Messaging's RemoteMessage: sender, data payload and notification payload, built by whoever delivers it.
package com.google.firebase.messaging

class RemoteMessage @JvmOverloads constructor(
    val from: String?,
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
