/*
 * Robolectric tests of the SDK's push side: FCM tokens reaching the host callback through
 * AdContext.ensureFcmToken and MyFirebaseMessagingService.onNewToken, messages handled by
 * onMessageReceived, and AdContext.scheduleIntent. setUp puts AdContext past the licence check
 * with a recording host. It also sets the token that Firebase.messaging yields to null, so each
 * test starts with no token. Work runs through a test WorkManager whose SynchronousExecutor
 * finishes each request at once, and delayed steps are reached by moving the main looper's clock.
 */
package com.example.ad_lib.firebase

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import ads.AdContext
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ktx.messaging
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val host = Sdk.Host()

    @Before
    fun setUp() {
        Sdk.pastLicenceCheck()
        Sdk.set(AdContext, "callback", host.callback)
        // With null, asking for a token fails with the message "no FCM token was provided", as the
        // first test asserts.
        Firebase.messaging.provideToken(null)
    }

    /**
     * A new service, created through its lifecycle, for each call.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * WorkManager tags every request with its worker's class name, so this lists the state of
     * every MyWorker run.
     */
    private fun workStates() =
        WorkManager.getInstance(Sdk.app).getWorkInfosByTag(MyWorker::class.java.name).get().map { it.state }

    @Test
    fun ensureFcmTokenGivesTheTokenOrTheFailureToTheHost() {
        Firebase.messaging.provideToken("fcm-token")
        // These two calls give one host call between them: the first entry of the asserted list.
        AdContext.ensureFcmToken(true)
        AdContext.ensureFcmToken(false)
        // The token callbacks arrive through the main looper, so it is run before the token is
        // changed and before asserting.
        shadowOf(Looper.getMainLooper()).idle()
        Firebase.messaging.provideToken(null)
        // With no token, the failure reaches the host with a null token and the message.
        AdContext.ensureFcmToken(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("onFCMTokenCallBack(true, fcm-token, null)", "onFCMTokenCallBack(false, null, no FCM token was provided)"),
            host.calls
        )
    }

    @Test
    fun newTokenReportsOnlyANonEmptyToken() {
        // An empty token gives no host call; only the second token is reported.
        service().onNewToken("")
        service().onNewToken("new-token")
        assertEquals(listOf("onFCMTokenCallBack(true, new-token, null)"), host.calls)
    }

    @Test
    fun dataMessageRunsMyWorkerAndANotificationStopsAtTheHiddenServiceName() {
        // A test WorkManager whose SynchronousExecutor runs each enqueued request to its end
        // before enqueue returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            Sdk.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // A data-only message: it enqueues MyWorker, which has already SUCCEEDED when checked.
        service().onMessageReceived(RemoteMessage("sender", mapOf("k" to "v")))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates())

        // The NotificationManager's service name is hidden (""): getSystemService("") is null.
        assertThrows(NullPointerException::class.java) {
            service().onMessageReceived(RemoteMessage("sender", notification = RemoteMessage.Notification("t", "b")))
        }
        val notifications = Sdk.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The NullPointerException came before any notification was posted.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // The notification message enqueued no second MyWorker run.
        assertEquals(1, workStates().size)
        // Closes the test work database so that it is not left open for later tests.
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    @Test
    fun scheduleIntentAsksForTheNotificationPermissionAfter1800Ms() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = Intent("open")
        // The intent is stored in AdContext.pendingIntent at once; the permission request waits
        // 1800 ms.
        AdContext.scheduleIntent(activity, intent)
        assertSame(intent, AdContext.pendingIntent)
        // At 1799 ms nothing has run yet; the next millisecond reaches the request.
        ShadowLooper.idleMainLooper(1799, MILLISECONDS)
        // The permission's name is hidden (""): ActivityCompat.requestPermissions refuses an empty name.
        val stop = assertThrows(IllegalArgumentException::class.java) { ShadowLooper.idleMainLooper(1, MILLISECONDS) }
        // Checks that the refusal came from the permission request and not from some other step.
        assertTrue(stop.stackTrace.any { it.methodName == "requestPermissions" })

        val destroyed = Robolectric.buildActivity(Activity::class.java).setup().destroy().get()
        AdContext.scheduleIntent(destroyed, intent)
        // A destroyed activity is not asked, so nothing refuses the empty name.
        ShadowLooper.idleMainLooper(1800, MILLISECONDS)
    }
}
