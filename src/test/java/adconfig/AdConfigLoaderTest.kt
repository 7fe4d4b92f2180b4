/*
 * Tests AdConfigLoader, which fetches a remote config and parses its JSON into rule lists, id
 * lists and bean lists. The loader keeps its state in one shared object. Each test first puts a
 * config past the licence check and clears configJson, slotIds and the fetching flag, so no test
 * sees another's fetch. The tests show three things: a failing fetch leaves the fetch flag set, a
 * fetch without a request config clears it, and each load method fills the list its getter
 * returns.
 */
package adconfig

import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AdConfigLoaderTest {

    @Before
    fun reset() {
        Sdk.pastLicenceCheck()
        AdConfigLoader.configJson = null
        AdConfigLoader.slotIds = null
        AdConfigLoader.fetching = false
    }

    @Test
    fun fetchConfigStopsAtItsHiddenUrl() {
        // Base URL and keys are "": the URL is "?" and the app name less its last letter.
        assertThrows(IllegalArgumentException::class.java) { AdConfigLoader.fetchConfig() }
        // The fetch flag stays set, so every later refresh returns at once.
        assertTrue(AdConfigLoader.fetching)
        // This second call returns quietly because fetching is still true; if it threw, the test
        // would fail.
        AdConfigLoader.fetchConfig()
    }

    @Test
    fun fetchConfigWithoutARequestConfigLetsALaterFetchRun() {
        val config = Sdk.config()
        Sdk.set(config, "requestConfig", null) // as Gson leaves a config that lacks it
        Sdk.pastLicenceCheck(config)
        AdConfigLoader.fetchConfig()
        // With no requestConfig the fetch ends at once and clears the flag, so a later fetch is
        // free to run.
        assertFalse(AdConfigLoader.fetching)
    }

    @Test
    fun configJsonFillsTheIdAndRuleLists() {
        // The asset name is hidden: with no fetched config there is nothing to read.
        assertNull(AdConfigLoader.getCardRules())
        // Asking for the card rules has left configJson as an empty string, not the null that
        // reset set.
        assertEquals("", AdConfigLoader.configJson)

        // Every list's key is hidden (""), so each one reads the same entry.
        val ints = """{"": [1, 0, 2, 5]}"""
        AdConfigLoader.run {
            for (load in listOf(::loadInterstitialRules, ::loadIdList, ::loadSlotIds, ::loadBannerIds, ::loadInterstitialIds,
                    ::loadRewardIds)) load(ints)
            for (list in listOf(interstitialRules, getSplashRules(), getCardRules(), getBannerIds(), getInterstitialIds(), getRewardIds()))
                assertEquals(listOf(1, 0, 2, 5), list)

            val pairs = """{"": [["2.5", "unit-a"], ["0.5", "unit-b"], ["1"]]}"""
            for (load in listOf(::loadSplashBeans, ::loadNativeBeans, ::loadPromotionBeans, ::loadSlotIds)) load(pairs)
            // The one-element item is left out, and unit-b (0.5) comes ahead of unit-a (2.5) in
            // every list.
            assertEquals(listOf("unit-b", "unit-a"), getSplashBeans()?.map { it.splashId })
            assertEquals(listOf("unit-b", "unit-a"), getNativeBeans()?.map { it.nativeId })
            assertEquals(listOf(0.5, 2.5), getPromotionBeans()?.map { it.weight })
            // Given the pair JSON, loadSlotIds leaves the card rules it read from the integer JSON
            // unchanged.
            assertEquals(listOf(1, 0, 2, 5), getCardRules())
        }
    }
}
