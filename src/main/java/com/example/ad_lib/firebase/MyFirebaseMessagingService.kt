/*
 * Receives Firebase Cloud Messaging events. New tokens are logged and forwarded to the AdContext
 * callback, and each incoming message is handled by payload type. A data payload enqueues a
 * one-time MyWorker through WorkManager. A notification payload becomes a local notification on
 * the channel named by default_notification_channel_id, which opens AdContext.pendingIntent when
 * one is set. A message carrying both payloads triggers both paths.
 */
package com.example.ad_lib.firebase

import StringLookup.StringDecryptor
import ads.AdContext
import app.analytics.Logger
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.ad_lib.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when a new FCM token is generated; forwards a non-empty token to the SDK callback.
     */
    override fun onNewToken(token: String) {
        Logger.log(StringDecryptor.decrypt("", "") + token)
        // An empty token is logged but not forwarded, and a null callback drops the token as well.
        if (!TextUtils.isEmpty(token)) {
            val callback = AdContext.callback
            callback?.onFCMTokenCallBack(true, token, null)
        }
    }

    /**
     * Schedules a worker for data payloads and shows a notification for notification payloads.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.log(StringDecryptor.decrypt("", "") + remoteMessage.from)
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Logger.log(StringDecryptor.decrypt("", "") + remoteMessage.from)
            // The request carries no input data, so the payload itself never reaches the worker.
            val workRequest = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
            WorkManager.getInstance(this).beginWith(workRequest).enqueue()
        }
        // Check if message contains a notification payload.
        remoteMessage.notification?.let { msg ->
            Logger.log(StringDecryptor.decrypt("", "") + remoteMessage.from)
            val channelId = getString(R.string.default_notification_channel_id)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(msg.title)
                .setContentText(msg.body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
            // The shared intent held in AdContext gets FLAG_ACTIVITY_CLEAR_TOP added in place on
            // each notification; when it is null, a tap only dismisses the notification through
            // auto cancel.
            val tapNotificationIntent = AdContext.pendingIntent
            if (tapNotificationIntent != null) {
                tapNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        this, 0,
                        tapNotificationIntent, PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            val notificationManager =
                this.getSystemService(StringDecryptor.decrypt("", ""))
                        as NotificationManager

            // NotificationChannel needs API 26. Creating a channel whose id already exists adds no
            // duplicate, so this can run for every message.
            val channel = NotificationChannel(
                channelId,
                StringDecryptor.decrypt("", ""),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
        }
    }

    companion object {
        private val Tag = StringDecryptor.decrypt("", "")
    }
}
