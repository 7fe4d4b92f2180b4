/*
 * Exercises AdContext.share for the system sheet, app-targeted shares and the Facebook dialog, and
 * checks how each activity result reaches the host's onShareCallBack. setUp gives AdContext the
 * recording host and a fresh activity held in a SoftReference, and clears ShareHelper's callback
 * manager. Each share is read back as the next activity the test activity started for result.
 * Results go back in through AdContext.onActivityResult with the request code that share used.
 */
package app.analytics

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import ads.AdContext
import com.example.ad_lib.sdk.enums.ShareMethod
import com.facebook.share.widget.ShareDialog
import java.lang.ref.SoftReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class ShareHelperTest {

    private val host = Sdk.Host()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        Sdk.pastLicenceCheck()
        Sdk.set(AdContext, "callback", host.callback)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Sdk.set(AdContext, "currentActivity", SoftReference(activity))
        ShareHelper.callbackManager = null
    }

    /**
     * Pops the next started-for-result record, so each call sees a later share. It returns null
     * when nothing was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivityForResult

    // The share text's extra key and the target apps' package names are hidden ("").
    private fun Intent.text() = getStringExtra("")

    @Test
    fun systemShareStartsTheShareIntentAndItsResultReachesOnShareCallBack() {
        AdContext.share("title", "http://x", ShareMethod.Type_System)
        val share = started()
        // Sending this same request code back is what routes the result to onShareCallBack.
        assertEquals(999999, share.requestCode)
        assertEquals("title\nhttp://x", share.intent.text())
        // With no package set, the system decides which app takes the text.
        assertNull(share.intent.`package`)
        AdContext.onActivityResult(999999, Activity.RESULT_OK, null)
        // RESULT_OK with no data is reported as a successful share.
        assertEquals(listOf("onShareCallBack(true, null)"), host.calls)
    }

    @Test
    fun targetAppShareGoesToTheAppWhenInstalledElseToTheChooser() {
        AdContext.share("title", "http://x", ShareMethod.Type_WhatsApp)
        // Nothing is installed yet, so the targeted share falls back to a chooser. The text
        // travels inside the chooser's EXTRA_INTENT.
        val notInstalled = started().intent
        assertEquals(Intent.ACTION_CHOOSER, notInstalled.action)
        assertEquals("title\nhttp://x", notInstalled.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.text())

        val pm = shadowOf(activity.packageManager)
        // Installing a package under the name the targets look for makes the next share go
        // straight to it, with the usual request code.
        pm.installPackage(PackageInfo().apply { packageName = "" })
        AdContext.share("title", "http://x", ShareMethod.Type_Messenger)
        val installed = started()
        assertEquals("", installed.intent.`package`)
        assertEquals(999999, installed.requestCode)

        // Installed, but nothing in it takes the share: the chooser is started instead.
        shadowOf(Sdk.app).checkActivities(true)
        val chooser = ComponentName("android", "Chooser")
        // A chooser activity with a matching filter is registered so the fallback chooser intent
        // can resolve.
        pm.addActivityIfNotPresent(chooser)
        pm.addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        AdContext.share("title", "http://x", ShareMethod.Type_Twitter)
        assertEquals(Intent.ACTION_CHOOSER, started().intent.action)
    }

    @Test
    fun facebookShareShowsTheDialogAndReportsItsOutcome() {
        AdContext.share("quote", "http://x", ShareMethod.Type_FaceBook)
        // The Facebook path shows a dialog and starts nothing through the test activity.
        assertNull(started())
        // RESULT_OK under the dialog's request code reports true, and RESULT_CANCELED reports
        // false.
        AdContext.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, null)
        AdContext.share("quote", "http://x", ShareMethod.Type_FaceBook)
        AdContext.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("onShareCallBack(true, null)", "onShareCallBack(false, null)"), host.calls)
        AdContext.share("quote", "http://x", ShareMethod.Type_FaceBook)
        // An OK result carrying an error extra is not reported as a success. Instead a share with
        // the usual request code is started.
        AdContext.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("error", "no app"))
        assertEquals(999999, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun shareDoesNothingBeforeInitOrWithoutAnActivity() {
        // Both guards are tried in turn, a cleared activity reference and then an uninitialised
        // AdContext, and neither share starts anything.
        Sdk.set(AdContext, "currentActivity", SoftReference<Activity>(null))
        AdContext.share("title", "http://x", ShareMethod.Type_System)
        Sdk.set(AdContext, "currentActivity", SoftReference(activity))
        Sdk.set(AdContext, "initialized", false)
        AdContext.share("title", "http://x", ShareMethod.Type_System)
        assertNull(started())
    }
}
