package com.adivery.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.adivery.sdk.ApiEndpoints
import com.adivery.sdk.R
import com.adivery.sdk.plugins.unity.AdiveryUnity
import com.adivery.sdk.plugins.unity.FullScreenAd
import com.adivery.sdk.plugins.unity.FullScreenAdCallback
import com.adivery.stubserver.AdServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The game's part of the Unity plugin, run on the Android host (Robolectric) against the
 * stand-in ad server: it configures, prepares an interstitial and a rewarded ad, waits until they
 * are loaded, shows them, and prints every event. The ad screens are closed as a player would.
 */
@RunWith(RobolectricTestRunner::class)
class UnityGameExample : FullScreenAdCallback {
    private val app = RuntimeEnvironment.getApplication()
    private var closed = 0

    @Test
    fun play() {
        ApiEndpoints.baseUrl = AdServer.start(0).baseUrl()
        // The host has no Google Play services to ask for the advertising id.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")

        AdiveryUnity.configure(app, "unity-game")
        FullScreenAd().setListener(this)
        AdiveryUnity.prepareInterstitialAd(app, "interstitial")
        AdiveryUnity.prepareRewardedAd(app, "rewarded")
        Host.runUntil { AdiveryUnity.isLoaded("interstitial") && AdiveryUnity.isLoaded("rewarded") }

        AdiveryUnity.showAd("interstitial")
        val page = Host.adScreen().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        shadowOf(page).webViewClient.onPageFinished(page, page.url)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "adivery://close")
        Host.runUntil { closed == 1 }

        AdiveryUnity.showAd("rewarded")
        Host.adScreen().findViewById<View>(R.id.adivery_close_button).performClick()
        Host.runUntil { closed == 2 }
    }

    override fun onError(placementId: String, message: String) = println("error $placementId: $message")
    override fun onInterstitialAdLoaded(placementId: String) = println("interstitial loaded $placementId")
    override fun onInterstitialAdShown(placementId: String) = println("interstitial shown $placementId")
    override fun onInterstitialAdClicked(placementId: String) = println("interstitial clicked $placementId")
    override fun onInterstitialAdClosed(placementId: String) = println("interstitial closed $placementId").also { closed++ }
    override fun onRewardedAdLoaded(placementId: String) = println("rewarded loaded $placementId")
    override fun onRewardedAdShown(placementId: String) = println("rewarded shown $placementId")
    override fun onRewardedAdClicked(placementId: String) = println("rewarded clicked $placementId")
    override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) =
        println("rewarded closed $placementId, rewarded: $isRewarded").also { closed++ }
}
