/*
 * Tests two host-facing helpers on AdContext: the loading dialog and vibration. AdContext holds
 * the dialog and a reference to the current activity as shared state, so each test passes the
 * licence check and clears both first. postShowDialog posts its work to the main looper, so the
 * tests idle the looper before checking. Going by the code, showLoadingDialog dismisses a dialog
 * that is already up.
 */
package ads

import android.app.Activity
import android.content.ContextWrapper
import android.os.Looper
import app.loading.LoadingDialog
import java.lang.ref.SoftReference
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class HostUiTest {

    @Before
    fun setUp() {
        Sdk.pastLicenceCheck()
        Sdk.set(AdContext, "loadingDialog", null)
        // A SoftReference to null means there is no current activity, so the dialog helpers have
        // nothing to attach to.
        Sdk.set(AdContext, "currentActivity", SoftReference<Activity>(null))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadingDialogShowsOnTheCurrentActivityAndIsDismissed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Sdk.set(AdContext, "currentActivity", SoftReference(activity))

        AdContext.postShowDialog()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LoadingDialog && dialog.isShowing)
        // The dialog's context wraps the current activity, so the dialog appears on that
        // activity's window.
        assertSame(activity, (dialog.context as ContextWrapper).baseContext)

        AdContext.showLoadingDialog()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun withoutAnActivityNoDialogIsShownAndDismissingIsHarmless() {
        AdContext.postShowDialog()
        AdContext.showLoadingDialog()
        idle()
        // With no activity, neither call creates a dialog, and dismissing with no dialog does not
        // throw.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun vibrateIsIgnoredBeforeInitAndAfterItStopsOnTheHiddenServiceName() {
        Sdk.set(AdContext, "initialized", false)
        // Before initialization, vibrate returns without doing anything, so this call raises no
        // exception.
        AdContext.vibrate(longArrayOf(0, 200), -1)
        Sdk.set(AdContext, "initialized", true)
        assertThrows(NullPointerException::class.java) { AdContext.vibrate(longArrayOf(0, 200), -1) }
    }
}
