/*
 * Builds the screen in onCreate: it configures the library first, registers one global listener
 * for the interstitial and rewarded placements, builds a banner and a native container with their
 * own listeners, attaches both to the content view, then starts their loads and prepares the two
 * full-screen placements. Every event, from either kind of listener, ends in log, which appends it
 * to events and prints it.
 */
package com.adivery.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.adivery.sdk.AdEventListener
import com.adivery.sdk.Adivery
import com.adivery.sdk.BannerAdView
import com.adivery.sdk.BannerListener
import com.adivery.sdk.MediaContainerView
import com.adivery.sdk.NativeAdContainer
import com.adivery.sdk.R

/**
 * An app's screen: it configures the library, shows a banner and a native ad, and prepares an
 * interstitial and a rewarded ad, logging every event.
 */
class ExampleActivity : Activity() {
    /**
     * Read by ExampleAppRun, which waits for at least four entries of any kind, for the text
     * "interstitial closed" and for an entry starting "rewarded closed"; rewording the messages
     * below breaks those waits.
     */
    val events = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Adivery.configure(application, "example-app")
        Adivery.addGlobalListener(object : AdEventListener() {
            // The one-argument call resolves to the activity's private log, not to this
            // two-argument override, so it does not recurse; library messages and errors arrive
            // here as "placementId: message".
            override fun log(placementId: String, message: String) = log("$placementId: $message")
            override fun onInterstitialAdLoaded(placementId: String) = log("interstitial loaded")
            override fun onInterstitialAdShown(placementId: String) = log("interstitial shown")
            override fun onInterstitialAdClicked(placementId: String) = log("interstitial clicked")
            override fun onInterstitialAdClosed(placementId: String) = log("interstitial closed")
            override fun onRewardedAdLoaded(placementId: String) = log("rewarded loaded")
            override fun onRewardedAdShown(placementId: String) = log("rewarded shown")
            override fun onRewardedAdClicked(placementId: String) = log("rewarded clicked")
            override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) = log("rewarded closed, rewarded: $isRewarded")
        })

        val banner = BannerAdView(this)
        banner.setPlacementId("banner")
        banner.setBannerAdListener(viewListener("banner"))

        val native = NativeAdContainer(this)
        native.setNativeAdLayout(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply { id = R.id.adivery_icon })
            addView(TextView(context).apply { id = R.id.adivery_headline })
            addView(TextView(context).apply { id = R.id.adivery_description })
            addView(TextView(context).apply { id = R.id.adivery_advertiser })
            // These layout params are in pixels, so the media view is 320 by 180 px, not dp.
            addView(MediaContainerView(context).apply { id = R.id.adivery_image }, LinearLayout.LayoutParams(320, 180))
            addView(Button(context).apply { id = R.id.adivery_call_to_action })
        })
        native.placementId = "native"
        native.listener = viewListener("native")

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner)
            addView(native)
        })
        // Loads start only after both views sit in the content view; the two full-screen
        // placements are prepared with this activity as the context.
        banner.loadAd()
        native.loadAd()
        Adivery.prepareInterstitialAd(this, "interstitial")
        Adivery.prepareRewardedAd(this, "rewarded")
    }

    /**
     * Each view gets its own listener, and name prefixes every message, so the banner's load logs
     * "banner loaded".
     */
    private fun viewListener(name: String) = object : BannerListener() {
        override fun onAdLoaded() = log("$name loaded")
        override fun onAdClicked() = log("$name clicked")
        override fun onError(reason: String) = log("$name error: $reason")
    }

    private fun log(event: String) {
        events += event
        println(event)
    }
}
