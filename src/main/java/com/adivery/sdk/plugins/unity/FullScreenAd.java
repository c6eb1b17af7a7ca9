/*
 * Bridges Adivery ad events to a FullScreenAdCallback in two ways: through one listener registered
 * with addGlobalListener and held in adListener, or through listeners registered per placement ID
 * that are not kept here. Each AdEventListener method calls the callback method of the same name
 * with the same arguments, except log, which goes to onError. Each method does its work inside a
 * Runnable given to AdUtils.INSTANCE.runOnUiThread, so adListener is read and written only inside
 * those Runnables.
 */
package com.adivery.sdk.plugins.unity;

import androidx.annotation.NonNull;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdEventListener;
import com.adivery.sdk.AdLogger;
import com.adivery.sdk.AdUtils;

public class FullScreenAd {
    /**
     * Holds the listener last built by setListener and is null until then. It is public, so code
     * outside this class can also read or replace it.
     */
    public AdEventListener adListener;

    /**
     * Each call wraps this callback in a new AdEventListener. An existing adListener is handed to removeListener
     * before the field is overwritten and the new one is passed to Adivery.addGlobalListener.
     */
    public void setListener(final FullScreenAdCallback callback) {
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    removeListener();
                }
                // The anonymous listener captures callback, so each setListener call builds a new
                // listener bound to that call's callback, and the listener from an earlier call
                // still points at the earlier callback.
                adListener = new AdEventListener() {
                    @Override
                    public void log(@NonNull String placementId, @NonNull String message) {
                        // Adivery log messages are reported to the callback as errors, with the
                        // placement ID and the message text passed unchanged.
                        callback.onError(placementId, message);
                    }

                    @Override
                    public void onInterstitialAdClicked(@NonNull String placementId) {
                        callback.onInterstitialAdClicked(placementId);
                    }

                    @Override
                    public void onInterstitialAdClosed(@NonNull String placement) {
                        // The parameter is named placement here but carries the same placement ID
                        // string that the other methods pass through.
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
                        // The flag is logged through AdLogger and then forwarded unchanged.
                        AdLogger.INSTANCE.logDebug("rewarded called isRewarded: " + isRewarded);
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
                // Registered through addGlobalListener, which takes no placement ID, unlike the
                // addPlacementListener path below.
                Adivery.addGlobalListener(adListener);
            }
        });
    }

    /**
     * The field keeps its reference after Adivery.removeGlobalListener. The null check only skips the case where
     * setListener has never run.
     */
    public void removeListener() {
        // Posts its own Runnable, so adListener is read when that Runnable runs, not at the moment
        // removeListener is called.
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    Adivery.removeGlobalListener(adListener);
                }
            }
        });
    }

    /**
     * The listener built here goes only to Adivery.addPlacementListener and is not kept in
     * adListener. removeListener never affects it, so removePlacementListener is the way to drop
     * it. Its method mapping duplicates the one in setListener, so a change to one must be made in
     * both.
     */
    public void addPlacementListener(final String placementId, final FullScreenAdCallback callback) {
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Held only in a local variable, so nothing in this class can reach this listener
                // once run returns.
                AdEventListener listener = new AdEventListener() {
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
                        // Logs the reward flag before forwarding it, the same way as the listener
                        // built in setListener.
                        AdLogger.INSTANCE.logDebug("rewarded called isRewarded: " + isRewarded);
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
                // Each call registers a fresh listener under placementId. What happens to a
                // listener already registered for the same ID is up to
                // Adivery.addPlacementListener.
                Adivery.addPlacementListener(placementId, listener);
            }
        });
    }

    /**
     * Identifies what to remove by placement ID alone, because addPlacementListener keeps no
     * reference to the listener it built.
     */
    public void removePlacementListener(final String placementId) {
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Adivery.removePlacementListener(placementId);
            }
        });
    }
}
