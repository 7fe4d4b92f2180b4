/*
 * Checks that initOnActivity on a device without the Play Store ends in one onReviewTriggerFail,
 * whose message is the localized message of a PLAY_STORE_NOT_FOUND ReviewException.
 */
package app.review

import android.app.Activity
import android.os.Looper
import ads.AdContext
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.model.ReviewErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class ReviewHelperTest {

    @Test
    fun reviewRequestWithoutPlayStoreReachesOnReviewTriggerFail() {
        val host = Sdk.Host()
        Sdk.pastLicenceCheck()
        Sdk.set(AdContext, "callback", host.callback)
        AdContext.initOnActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The request's failure listener runs through the main looper, so it must be idled before
        // the host sees anything.
        shadowOf(Looper.getMainLooper()).idle()
        // The expected message is built the same way the library builds it, so the test does not
        // depend on its wording.
        val noPlayStore = ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND).localizedMessage
        assertEquals(listOf("onReviewTriggerFail($noPlayStore)"), host.calls)
    }
}
