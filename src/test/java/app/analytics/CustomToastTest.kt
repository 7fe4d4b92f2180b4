/*
 * Shows a message through CustomToast and, using Robolectric's latest-toast shadow, checks that
 * the SDK layout's text view holds it and that the toast is centred.
 */
package app.analytics

import android.view.Gravity
import android.widget.TextView
import com.example.ad_lib.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class CustomToastTest {

    @Test
    fun toastShowsTheMessageInTheSdkLayoutCentred() {
        Sdk.pastLicenceCheck()
        CustomToast.show("Saved")
        val toast = ShadowToast.getLatestToast()
        assertEquals("Saved", toast.view!!.findViewById<TextView>(R.id.tv_toast).text.toString())
        assertEquals(Gravity.CENTER, toast.gravity)
    }
}
