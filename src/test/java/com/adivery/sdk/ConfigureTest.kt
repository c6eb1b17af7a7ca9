/*
 * Checks what TestAds.configure leaves behind: each listed network is logged as configured, in
 * order, and exactly one installation request is sent. It also checks that an ad request carries
 * the user id that was set, while an unknown placement reaches the placement listener's log.
 */
package com.adivery.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigureTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun configureSetsUpTheListedNetworksWithDebugLogging() {
        TestAds.configure()

        val configured = TestAds.configureLog.filter { it.startsWith("Configured network") }
        // The list comparison fails if the networks are configured in another order, left out, or
        // logged twice.
        assertEquals(listOf("ADIVERY", "MINTEGRAL", "UNITYADS", "CHARTBOOST", "IRONSOURCE").map { "Configured network $it" }, configured)
        assertEquals(1, TestAds.requests("POST /installation").size)
    }

    @Test
    fun adRequestCarriesTheUserIdAndUnknownPlacementReachesLog() {
        TestAds.configure()
        val messages = ArrayList<String>()
        Adivery.addPlacementListener("no-such-placement", object : AdEventListener() {
            override fun log(placementId: String, message: String) {
                messages += message
            }
        })
        Adivery.setUserId("user-7")
        Adivery.prepareInterstitialAd(app, "no-such-placement")
        TestAds.await("error") { messages.isNotEmpty() }
        // Clearing the id keeps it out of requests made by later tests.
        Adivery.setUserId(null)

        assertTrue(messages.single(), messages.single().endsWith("Placement not found"))
        // The prefix matches only this placement's requests. Exactly one was sent, with count 1
        // and the user id.
        assertEquals(
            listOf("POST /ad placement_id=no-such-placement placement_type=INTERSTITIAL count=1 user_id=user-7"),
            TestAds.requests("POST /ad placement_id=no-such-placement")
        )
        assertEquals(1, TestAds.requests("POST /installation").size)
    }
}
