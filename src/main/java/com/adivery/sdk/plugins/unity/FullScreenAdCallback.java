package com.adivery.sdk.plugins.unity;

/**
 * Implemented by the Unity game: FullScreenAd reports every placement event to it.
 */
public interface FullScreenAdCallback {
    void onError(String placementId, String message);

    void onInterstitialAdLoaded(String placementId);

    void onInterstitialAdShown(String placementId);

    void onInterstitialAdClicked(String placementId);

    void onInterstitialAdClosed(String placementId);

    void onRewardedAdLoaded(String placementId);

    void onRewardedAdShown(String placementId);

    void onRewardedAdClicked(String placementId);

    void onRewardedAdClosed(String placementId, boolean isRewarded);
}
