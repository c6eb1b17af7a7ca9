/*
 * Checks impression caps and listener registration. A capped interstitial placement is refused at
 * show time once its cap is reached. ImpressionStore rules and counts carry over to new store
 * instances for the same application and apply per placement. A removed global listener hears
 * nothing. Recorder keeps log, load, show and close callbacks in order so whole sequences can be
 * compared.
 */
package com.adivery.sdk

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CapsAndListenersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only the overridden callbacks are recorded, and log messages get a "log " prefix to tell
     * them apart from events.
     */
    private class Recorder : AdEventListener() {
        val events = ArrayList<String>()
        override fun log(placementId: String, message: String) { events += "log $message" }
        override fun onInterstitialAdLoaded(placementId: String) { events += "loaded" }
        override fun onInterstitialAdShown(placementId: String) { events += "shown" }
        override fun onInterstitialAdClosed(placementId: String) { events += "closed" }
    }

    @Test
    fun placementPastItsCapIsRefusedAtShowTime() {
        TestAds.configure()
        val recorder = Recorder()
        Adivery.addPlacementListener("capped-interstitial", recorder)
        Adivery.prepareInterstitialAd(app, "capped-interstitial")
        TestAds.await("loaded") { Adivery.isLoaded("capped-interstitial") }
        Adivery.showAd("capped-interstitial")
        val sandbox = TestAds.startedSandbox()
        // onPageFinished counts the impression, and the close link then dismisses the ad.
        shadowOf(sandbox).webViewClient.onPageFinished(sandbox, "page")
        shadowOf(sandbox).webViewClient.shouldOverrideUrlLoading(sandbox, "adivery://close")

        // Four events: loaded, shown, closed, and the load that follows the close.
        TestAds.await("loaded again") { recorder.events.size == 4 }
        Adivery.showAd("capped-interstitial")
        // The fifth event is the refusal log rather than a show.
        TestAds.await("refused") { recorder.events.size == 5 }

        assertEquals(listOf("loaded", "shown", "closed", "loaded", "log Impression cap exceeded"), recorder.events)
        // null means no activity start is pending after the refused show.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun capsHoldForANewStoreAndOnlyForTheirPlacement() {
        ImpressionStore(app).apply {
            // The rule allows 2 impressions per period of 60 for placement p. One is recorded
            // here, so a fresh store still allows a show.
            setRules(JSONArray("""[{"placement_id": "p", "count": 2, "period": 60}]"""))
            recordImpression("p")
        }
        assertTrue(ImpressionStore(app).canShow("p"))
        ImpressionStore(app).recordImpression("p")

        // The second impression reaches the count of 2, so p is refused, while "other", which has
        // no rule, is still allowed.
        assertFalse(ImpressionStore(app).canShow("p"))
        assertTrue(ImpressionStore(app).canShow("other"))
    }

    @Test
    fun removedListenerHearsNothingMore() {
        TestAds.configure()
        val removed = Recorder()
        val kept = Recorder()
        Adivery.addGlobalListener(removed)
        Adivery.addGlobalListener(kept)
        // After this call only kept stays registered.
        Adivery.removeGlobalListener(removed)

        Adivery.prepareInterstitialAd(app, "listener-interstitial")
        TestAds.await("loaded") { kept.events.isNotEmpty() }
        // Removing kept leaves no global listener to hear placements loaded by later tests.
        Adivery.removeGlobalListener(kept)

        assertEquals(listOf("loaded"), kept.events)
        assertEquals(emptyList<String>(), removed.events)
    }
}
