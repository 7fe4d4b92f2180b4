/*
 * Checks that NetworkMonitor's connection flag follows lost and connected events and that
 * registering its callback stops before any callback is kept.
 */
package app.network

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {

    @Test
    fun lostThenAvailableFlipsIsConnectedAndReloadsTheConfig() {
        Sdk.pastLicenceCheck()
        NetworkMonitor.onNetworkLost()
        assertFalse(NetworkMonitor.isConnected())
        // The reload requests the custom-ads config, whose URL is a hidden string: it stops there.
        assertThrows(IllegalArgumentException::class.java) { NetworkMonitor.onNetworkConnected() }
        // The flag is already true even though the reload threw, so it is set before the reload
        // starts.
        assertTrue(NetworkMonitor.isConnected())
    }

    @Test
    fun registeringStopsOnTheHiddenServiceName() {
        Sdk.pastLicenceCheck()
        // Registration throws NullPointerException, and networkCallback stays null.
        assertThrows(NullPointerException::class.java) { NetworkMonitor.registerCallback() }
        assertNull(NetworkMonitor.networkCallback)
    }
}
