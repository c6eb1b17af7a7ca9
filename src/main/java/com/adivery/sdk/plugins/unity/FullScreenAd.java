package com.adivery.sdk.plugins.unity;

import androidx.annotation.NonNull;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.h1;
import com.adivery.sdk.v;
import com.adivery.sdk.v0;

/**
 * Holds at most one general listener, in adListener. Per-placement listeners are never stored here
 * and can only be dropped by placement id.
 */
public class FullScreenAd {
    public v adListener;

    /**
     * Each call wraps this callback in a new v. An existing adListener is handed to removeListener
     * before the field is overwritten and the new one is passed to Adivery.a.
     */
    public void setListener(final FullScreenAdCallback callback) {
        h1.b(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    removeListener();
                }
                adListener = new v() {
                    @Override
                    public void log(@NonNull String placementId, @NonNull String message) {
                        // Log messages reach the caller as onError, so the callback treats every
                        // log line as an error.
                        callback.onError(placementId, message);
                    }

                    @Override
                    public void onInterstitialAdClicked(@NonNull String placementId) {
                        callback.onInterstitialAdClicked(placementId);
                    }

                    @Override
                    public void onInterstitialAdClosed(@NonNull String placement) {
                        callback.onInterstitialAdClosed(placement);
                    }

                    @Override
                    public void onInterstitialAdLoaded(@NonNull String placementId) {
                        callback.onInterstitialAdLoaded(placementId);
                    }

                    @Override
                    public void onInterstitialAdShown(@NonNull String placementId) {
                        callback.onInterstitialAdShown(placementId);
                    }

                    @Override
                    public void onRewardedAdClicked(@NonNull String placementId) {
                        callback.onRewardedAdClicked(placementId);
                    }

                    @Override
                    public void onRewardedAdClosed(@NonNull String placementId, boolean isRewarded) {
                        // The flag is logged through v0.a.a and then forwarded unchanged.
                        v0.a.a("rewarded called isRewarded: " + isRewarded);
                        callback.onRewardedAdClosed(placementId, isRewarded);
                    }

                    @Override
                    public void onRewardedAdLoaded(@NonNull String placementId) {
                        callback.onRewardedAdLoaded(placementId);
                    }

                    @Override
                    public void onRewardedAdShown(@NonNull String placementId) {
                        callback.onRewardedAdShown(placementId);
                    }
                };
                Adivery.a(adListener);
            }
        });
    }

    /**
     * The field keeps its reference after Adivery.b. The null check only skips the case where
     * setListener has never run.
     */
    public void removeListener() {
        h1.b(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    Adivery.b(adListener);
                }
            }
        });
    }

    /**
     * The listener built here goes only to Adivery.a with the placement id and is not kept in
     * adListener. removeListener never affects it, so removePlacementListener is the way to drop
     * it. Its method mapping duplicates the one in setListener, so a change to one must be made in
     * both.
     */
    public void addPlacementListener(final String placementId, final FullScreenAdCallback callback) {
        h1.b(new Runnable() {
            @Override
            public void run() {
                v listener = new v() {
                    @Override
                    public void log(@NonNull String placementId, @NonNull String message) {
                        callback.onError(placementId, message);
                    }

                    @Override
                    public void onInterstitialAdClicked(@NonNull String placementId) {
                        callback.onInterstitialAdClicked(placementId);
                    }

                    @Override
                    public void onInterstitialAdClosed(@NonNull String placement) {
                        callback.onInterstitialAdClosed(placement);
                    }

                    @Override
                    public void onInterstitialAdLoaded(@NonNull String placementId) {
                        callback.onInterstitialAdLoaded(placementId);
                    }

                    @Override
                    public void onInterstitialAdShown(@NonNull String placementId) {
                        callback.onInterstitialAdShown(placementId);
                    }

                    @Override
                    public void onRewardedAdClicked(@NonNull String placementId) {
                        callback.onRewardedAdClicked(placementId);
                    }

                    @Override
                    public void onRewardedAdClosed(@NonNull String placementId, boolean isRewarded) {
                        v0.a.a("rewarded called isRewarded: " + isRewarded);
                        callback.onRewardedAdClosed(placementId, isRewarded);
                    }

                    @Override
                    public void onRewardedAdLoaded(@NonNull String placementId) {
                        callback.onRewardedAdLoaded(placementId);
                    }

                    @Override
                    public void onRewardedAdShown(@NonNull String placementId) {
                        callback.onRewardedAdShown(placementId);
                    }
                };
                Adivery.a(placementId, listener);
            }
        });
    }

    public void removePlacementListener(final String placementId) {
        h1.b(new Runnable() {
            @Override
            public void run() {
                Adivery.b(placementId);
            }
        });
    }
}
