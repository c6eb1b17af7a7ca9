package com.adivery.sdk

/**
 * The app's listener of placement events. Every event is a no-op by default; errors arrive through
 * log.
 */
abstract class AdEventListener {
    open fun log(placementId: String, message: String) {}
    open fun onInterstitialAdLoaded(placementId: String) {}
    open fun onInterstitialAdShown(placementId: String) {}
    open fun onInterstitialAdClicked(placementId: String) {}
    open fun onInterstitialAdClosed(placementId: String) {}
    open fun onRewardedAdLoaded(placementId: String) {}
    open fun onRewardedAdShown(placementId: String) {}
    open fun onRewardedAdClicked(placementId: String) {}
    open fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) {}
    open fun onAppOpenAdLoaded(placementId: String) {}
    open fun onAppOpenAdShown(placementId: String) {}
    open fun onAppOpenAdClicked(placementId: String) {}
    open fun onAppOpenAdClosed(placementId: String) {}
}
