/*
 * Drives the Unity plugin as a game would. Calls to AdiveryUnity before configure must do nothing.
 * After configure, one FullScreenAdCallback set on a FullScreenAd collects interstitial, rewarded
 * and error events as strings. The test then shows and closes one ad of each kind.
 */
package com.adivery.sdk.plugins.unity

import com.adivery.sdk.ApiEndpoints
import com.adivery.sdk.TestAds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Its own sandbox, so that the game's configure is the library's first.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.adivery.sdk.plugins.unity"])
class AdiveryUnityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()

    @Test
    fun gameConfiguresPreparesAndShowsThroughThePlugin() {
        // Only the server address is set here, not TestAds.configure, so AdiveryUnity.configure
        // below is what configures the library.
        ApiEndpoints.baseUrl = TestAds.server.baseUrl()
        // As in TestAds.configure, the advertising id service cannot be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        // Before configure, the game's calls do nothing.
        AdiveryUnity.prepareInterstitialAd(app, "interstitial")
        assertEquals(false, AdiveryUnity.isLoaded("interstitial"))
        AdiveryUnity.configure(app, "unity-game")
        // Interstitial and rewarded loads both record "loaded" with the placement id, so the two
        // are told apart only by that id.
        FullScreenAd().setListener(object : FullScreenAdCallback {
            override fun onError(placementId: String, message: String) { events += "error $placementId" }
            override fun onInterstitialAdLoaded(placementId: String) { events += "loaded $placementId" }
            override fun onInterstitialAdShown(placementId: String) { events += "shown $placementId" }
            override fun onInterstitialAdClicked(placementId: String) { events += "clicked $placementId" }
            override fun onInterstitialAdClosed(placementId: String) { events += "closed $placementId" }
            override fun onRewardedAdLoaded(placementId: String) { events += "loaded $placementId" }
            override fun onRewardedAdShown(placementId: String) { events += "shown $placementId" }
            override fun onRewardedAdClicked(placementId: String) { events += "clicked $placementId" }
            override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) { events += "closed $placementId $isRewarded" }
        })

        AdiveryUnity.prepareInterstitialAd(app, "interstitial")
        AdiveryUnity.prepareRewardedAd(app, "rewarded")
        // The "unknown" placement must end in onError, which the wait below needs along with the
        // two loads.
        AdiveryUnity.prepareInterstitialAd(app, "unknown")
        TestAds.await("loaded") { AdiveryUnity.isLoaded("interstitial") && AdiveryUnity.isLoaded("rewarded") && "error unknown" in events }

        AdiveryUnity.showAd("interstitial")
        val sandbox = TestAds.startedSandbox()
        shadowOf(sandbox).webViewClient.onPageFinished(sandbox, "page")
        shadowOf(sandbox).webViewClient.shouldOverrideUrlLoading(sandbox, "adivery://close")
        AdiveryUnity.showAd("rewarded")
        // Closing the rewarded ad with its close button must report isRewarded as false.
        TestAds.startedAd().findViewById<android.view.View>(com.adivery.sdk.R.id.adivery_close_button).performClick()
        TestAds.await("closed") { "closed rewarded false" in events }

        // Load events are checked separately as a set, so the test does not fix their order
        // against each other or against the other events.
        assertEquals(
            listOf("error unknown", "shown interstitial", "closed interstitial", "closed rewarded false"),
            events.filter { !it.startsWith("loaded") }
        )
        assertEquals(setOf("loaded interstitial", "loaded rewarded"), events.filter { it.startsWith("loaded") }.toSet())
    }
}
