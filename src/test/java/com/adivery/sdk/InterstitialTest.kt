/*
 * Runs one interstitial through its whole life. It loads through the facade, shows in the sandbox,
 * reads the ad page back through the client's interceptor, then follows the impression, click and
 * close links. It checks the listener order, that the hosting activity finishes, and that the
 * fill, impression and click events reach the server.
 */
package com.adivery.sdk

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    /**
     * Callbacks arrive in order; only the first four are compared, since more may follow the
     * close.
     */
    private val events = ArrayList<String>()
    private val listener = object : AdEventListener() {
        override fun log(placementId: String, message: String) { events += "log $placementId $message" }
        override fun onInterstitialAdLoaded(placementId: String) { events += "loaded" }
        override fun onInterstitialAdShown(placementId: String) { events += "shown" }
        override fun onInterstitialAdClicked(placementId: String) { events += "clicked" }
        override fun onInterstitialAdClosed(placementId: String) { events += "closed" }
    }

    @Test
    fun interstitialLoadsShowsAndCloses() {
        TestAds.configure()
        val app = RuntimeEnvironment.getApplication()
        Adivery.addPlacementListener("interstitial", listener)
        Adivery.prepareInterstitialAd(app, "interstitial")
        TestAds.await("loaded") { Adivery.isLoaded("interstitial") }

        Adivery.showAd("interstitial")
        val sandbox = TestAds.startedSandbox()
        val client = shadowOf(sandbox).webViewClient
        // The page comes from the cache that was filled before the ad counted as loaded.
        val page = client.shouldInterceptRequest(sandbox, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(TestAds.server.baseUrl() + "/assets/ad.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(page!!.data.bufferedReader().readText().contains("adivery://click"))
        // The URL argument plays no part in the impression; only the first onPageFinished of a
        // sandbox counts one.
        client.onPageFinished(sandbox, "x")
        client.shouldOverrideUrlLoading(sandbox, "adivery://click")
        client.shouldOverrideUrlLoading(sandbox, "adivery://close")
        TestAds.await("closed") { "closed" in events }
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), events.take(4))
        // The close link calls the sandbox's dismiss callback, which leaves the hosting activity
        // finishing.
        assertTrue((sandbox.context as Activity).isFinishing)
        val sent = listOf("adivery/fill", "impression", "click").map { "GET /event/interstitial/$it" }
        // containsAll ignores order and any other entries in the server log.
        TestAds.await("events") { TestAds.server.log().containsAll(sent) }
    }
}
