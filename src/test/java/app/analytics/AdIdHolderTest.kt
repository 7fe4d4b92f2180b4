/*
 * Checks that fetching the advertising id without Play Services neither throws nor stores an id,
 * and that an id already in prefs is what loadAdvertisingId returns after a later fetch.
 */
package app.analytics

import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AdIdHolderTest {

    /** What fetchAdvertisingId runs off the main thread, waited for. */
    private fun fetchOffMain() {
        var failure: Throwable? = null
        // The fetch runs on its own thread, as fetchAdvertisingId does, and join waits for it. A
        // throwable is captured there and rethrown on the test thread, so it fails the test
        // instead of dying unseen.
        thread { runCatching { AdIdFetcher(Sdk.app).fetch() }.onFailure { failure = it } }.join()
        failure?.let { throw it }
    }

    @Test
    fun withoutPlayServicesTheFetchFailsQuietlyAndTheStoredIdIsReadBack() {
        Sdk.pastLicenceCheck()
        fetchOffMain()
        assertNull(AdIdHolder.loadAdvertisingId())

        AdPrefs.putString("", "stored-ad-id") // the id's prefs key is a hidden string: "" at run time
        fetchOffMain()
        assertEquals("stored-ad-id", AdIdHolder.loadAdvertisingId())
    }
}
