/*
 * Tests AdContext.init and the package checks it relies on. Setup clears the initialized flag and
 * the config, so each init starts fresh. init throws for this app when no config has passed the
 * check. FoolTools's three checks accept only the app's own package name. Once a config passes the
 * check, init keeps that same config object, and the remote config fetch still throws.
 */
package ads

import adconfig.AdConfigLoader
import com.example.ad_lib.sdk.FoolTools
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class SdkInitTest {

    @Before
    fun setUp() {
        Sdk.set(AdContext, "initialized", false)
        Sdk.set(AdContext, "config", null)
    }

    @Test
    fun initRefusesThisAppAtTheLicenceCheck() {
        // The config asset's name is hidden, so no config loads and the package allow-list holds no entry for this app.
        assertThrows(IllegalArgumentException::class.java) { AdContext.init(Sdk.app) }
    }

    @Test
    fun allowListEntryPassesOnlyForThisAppsOwnPackage() {
        val own = Sdk.app.packageName
        assertTrue(FoolTools.isFool(Sdk.app, own))
        assertFalse(FoolTools.isFool(Sdk.app, "$own.other"))
        // An empty package name fails the check just as a foreign one does.
        assertFalse(FoolTools.isFool(Sdk.app, ""))
        assertTrue(FoolTools.isCute(Sdk.app, own) && FoolTools.isYou(Sdk.app, own))
        assertFalse(FoolTools.isCute(Sdk.app, "other.app") || FoolTools.isYou(Sdk.app, "other.app"))
    }

    @Test
    fun initRunsOnlyOnce() {
        val config = Sdk.config()
        Sdk.pastLicenceCheck(config)
        AdContext.init(Sdk.app)
        // loadConfig returns the very object put in place, so init did not load a new config.
        assertSame(config, AdContext.loadConfig())
    }

    @Test
    fun remoteConfigFetchPastTheCheckStopsOnItsHiddenUrl() {
        Sdk.pastLicenceCheck()
        assertThrows(IllegalArgumentException::class.java) { AdConfigLoader.fetchConfig() }
    }
}
