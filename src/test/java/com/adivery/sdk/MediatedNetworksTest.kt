/*
 * Runs each mediated network's interstitial, rewarded or banner placement through the Adivery
 * facade and checks listener callbacks and server events. showPlacement configures, prepares the
 * ad with an Activity, shows it, runs the given click or skip, then waits for the close.
 * awaitRequest polls for an event request. Interstitial and rewarded callbacks write the same
 * words into one list, so the expected sequences look alike for both types; only rewarded closes
 * add the reward flag.
 */
package com.adivery.sdk

import android.app.Activity
import com.chartboost.sdk.Chartboost
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Each mediated network serves its placements through the facade and the network's stand-in SDK.
@RunWith(RobolectricTestRunner::class)
class MediatedNetworksTest {
    /**
     * The list is shared by every callback; a test that shows twice clears it between the shows.
     */
    private val events = ArrayList<String>()
    private val listener = object : AdEventListener() {
        override fun onInterstitialAdLoaded(placementId: String) { events += "loaded" }
        override fun onInterstitialAdShown(placementId: String) { events += "shown" }
        override fun onInterstitialAdClicked(placementId: String) { events += "clicked" }
        override fun onInterstitialAdClosed(placementId: String) { events += "closed" }
        override fun onRewardedAdLoaded(placementId: String) { events += "loaded" }
        override fun onRewardedAdShown(placementId: String) { events += "shown" }
        override fun onRewardedAdClicked(placementId: String) { events += "clicked" }
        // The flag tells a completed reward from a skip, as in "closed true" versus "closed
        // false".
        override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) { events += "closed $isRewarded" }
    }

    // Prepares the placement with an Activity, shows it, runs the user's part right after the show
    // and returns what the placement's listener heard up to the close.
    private fun showPlacement(placementId: String, rewarded: Boolean, click: () -> Unit): List<String> {
        TestAds.configure()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Adivery.addPlacementListener(placementId, listener)
        if (rewarded) Adivery.prepareRewardedAd(activity, placementId)
        else Adivery.prepareInterstitialAd(activity, placementId)
        TestAds.await("$placementId loaded") { Adivery.isLoaded(placementId) }
        Adivery.showAd(placementId)
        click()
        // Waits for any close, rewarded or not, since both kinds start with "closed".
        TestAds.await("$placementId closed") { events.any { it.startsWith("closed") } }
        // A next ad may already be reported loaded after the close.
        return events.subList(0, events.indexOfFirst { it.startsWith("closed") } + 1)
    }

    /**
     * Matches by the prefix "GET " plus the path, for example GET
     * /event/unity-rewarded/unityads/complete.
     */
    private fun awaitRequest(path: String) = TestAds.await(path) { TestAds.requests("GET $path").isNotEmpty() }

    @Test
    fun unityInterstitial() {
        // Interstitial closes carry no reward flag, so the last entry is a plain "closed".
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), showPlacement("unity-interstitial", false, UnityAds::simulateClick))
    }

    @Test
    fun unityRewarded() {
        // A close with the reward must also send the complete event under this placement and the
        // unityads network.
        assertEquals(listOf("loaded", "shown", "clicked", "closed true"), showPlacement("unity-rewarded", true, UnityAds::simulateClick))
        awaitRequest("/event/unity-rewarded/unityads/complete")
        // The next ad, skipped by the user, closes without the reward.
        events.clear()
        // Only the last entry is checked: the skipped ad must close with false.
        assertEquals("closed false", showPlacement("unity-rewarded", true, UnityAds::simulateSkip).last())
    }

    @Test
    fun unityBannerInActivity() {
        TestAds.configure()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = BannerAdView(activity)
        activity.setContentView(banner)
        banner.setPlacementId("unity-banner")
        banner.setBannerAdListener(object : BannerListener() {
            override fun onAdLoaded() { events += "loaded" }
            override fun onError(reason: String) { events += "error $reason" }
            override fun onAdClicked() { events += "clicked" }
        })
        banner.loadAd()
        TestAds.await("banner view") { banner.childCount == 1 }
        // Unlike the Adivery banner, whose sandbox sits inside a wrapping ViewGroup, the Unity
        // BannerView is the banner's direct child.
        val view = banner.getChildAt(0) as BannerView
        // Calls the view's listener with a click, as the Unity SDK would.
        view.listener.onBannerClick(view)
        TestAds.await("click") { "clicked" in events }
        assertEquals(listOf("loaded", "clicked"), events)
        // Event paths name the placement and then the network, as in /unity-banner/unityads/fill.
        awaitRequest("/event/unity-banner/unityads/fill")
    }

    @Test
    fun mintegralRewarded() {
        assertEquals(listOf("loaded", "shown", "clicked", "closed true"), showPlacement("mintegral-rewarded", true, MBRewardVideoHandler::simulateClick))
        // As with Unity, a rewarded close here must come with this network's complete event.
        awaitRequest("/event/mintegral-rewarded/mintegral/complete")
    }

    @Test
    fun chartboostRewarded() {
        assertEquals(listOf("loaded", "shown", "clicked", "closed true"), showPlacement("chartboost-rewarded", true, Chartboost::simulateClick))
        awaitRequest("/event/chartboost-rewarded/chartboost/complete")
    }

    @Test
    fun ironSourceInterstitial() {
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), showPlacement("ironsource-interstitial", false, IronSource::simulateClick))
    }

    @Test
    fun ironSourceRewarded() {
        assertEquals(listOf("loaded", "shown", "clicked", "closed true"), showPlacement("ironsource-rewarded", true, IronSource::simulateClick))
        // The close leaves the listener of the next load in place, so the next video is heard.
        TestAds.await("next video") { Adivery.isLoaded("ironsource-rewarded") }
    }

    // UNITYADS fails on its empty placement id, so the placement's next network, ADIVERY, serves.
    @Test
    fun fallbackToNextNetwork() {
        // The user's part here happens in the Adivery sandbox: the page finishes, then the close
        // link is followed, with no click, so no "clicked" is expected.
        val closed = showPlacement("fallback-interstitial", false) {
            val sandbox = TestAds.startedSandbox()
            val client = shadowOf(sandbox).webViewClient
            client.onPageFinished(sandbox, "x")
            client.shouldOverrideUrlLoading(sandbox, "adivery://close")
        }
        assertEquals(listOf("loaded", "shown", "closed"), closed)
        // The event log holds a no_fill for UNITYADS and a fill for ADIVERY on the same placement.
        awaitRequest("/event/fallback-interstitial/unityads/no_fill")
        awaitRequest("/event/fallback-interstitial/adivery/fill")
    }
}
