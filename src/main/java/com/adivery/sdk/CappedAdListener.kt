/*
 * Filters ad events for a wrapped AdEventListener so each placement reports loaded once per show
 * cycle. A per-placement state moves through LOADED, SHOWN and CLOSED, and loaded events pass only
 * when there is no state yet or the state is CLOSED. Each close asks the PlacementLoader whether
 * another ad is already ready and, if so, announces loaded again, because that ad's own loaded
 * event was dropped while the placement was LOADED or SHOWN.
 */
package com.adivery.sdk

internal class CappedAdListener(val wrapped: AdEventListener, private val adManager: PlacementLoader) : AdEventListener() {
    /**
     * Keyed by placement id; a missing entry means nothing has been announced yet, and entries are
     * never removed.
     */
    private val placementStates = HashMap<String, PlacementState>()

    // Messages for placements that still have an ad ready are dropped, except cap and internal errors
    override fun log(placementId: String, message: String) {
        if (!adManager.isReady(placementId) || "Impression cap exceeded" == message || "Internal error" == message) {
            wrapped.log(placementId, message)
        }
    }

    override fun onInterstitialAdLoaded(placementId: String) {
        // Example: loaded, loaded, shown forwards one loaded event; the second is dropped because
        // the state is already LOADED.
        if (placementStates[placementId] == null || placementStates[placementId] == PlacementState.CLOSED) {
            wrapped.onInterstitialAdLoaded(placementId)
            placementStates[placementId] = PlacementState.LOADED
        }
    }

    override fun onInterstitialAdClicked(placementId: String) {
        wrapped.onInterstitialAdClicked(placementId)
    }

    override fun onInterstitialAdClosed(placement: String) {
        wrapped.onInterstitialAdClosed(placement)
        // CLOSED is set before the readiness check so that, if nothing is ready, the next loaded
        // event from the network passes the filter.
        placementStates[placement] = PlacementState.CLOSED
        if (adManager.isReady(placement)) {
            placementStates[placement] = PlacementState.LOADED
            wrapped.onInterstitialAdLoaded(placement)
        }
    }

    override fun onInterstitialAdShown(placementId: String) {
        // SHOWN also blocks loaded events until the ad closes.
        placementStates[placementId] = PlacementState.SHOWN
        wrapped.onInterstitialAdShown(placementId)
    }

    override fun onRewardedAdClicked(placementId: String) {
        wrapped.onRewardedAdClicked(placementId)
    }

    override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) {
        wrapped.onRewardedAdClosed(placementId, isRewarded)
        // Same close handling as interstitials; isRewarded is passed through unchanged.
        placementStates[placementId] = PlacementState.CLOSED
        if (adManager.isReady(placementId)) {
            placementStates[placementId] = PlacementState.LOADED
            wrapped.onRewardedAdLoaded(placementId)
        }
    }

    override fun onRewardedAdLoaded(placementId: String) {
        if (placementStates[placementId] == null || placementStates[placementId] == PlacementState.CLOSED) {
            placementStates[placementId] = PlacementState.LOADED
            wrapped.onRewardedAdLoaded(placementId)
        }
    }

    override fun onRewardedAdShown(placementId: String) {
        placementStates[placementId] = PlacementState.SHOWN
        wrapped.onRewardedAdShown(placementId)
    }

    override fun onAppOpenAdClicked(placementId: String) {
        wrapped.onAppOpenAdClicked(placementId)
    }

    override fun onAppOpenAdClosed(placementId: String) {
        wrapped.onAppOpenAdClosed(placementId)
        // App-open closes follow the same pattern.
        placementStates[placementId] = PlacementState.CLOSED
        if (adManager.isReady(placementId)) {
            placementStates[placementId] = PlacementState.LOADED
            wrapped.onAppOpenAdLoaded(placementId)
        }
    }

    override fun onAppOpenAdLoaded(placementId: String) {
        if (placementStates[placementId] == null || placementStates[placementId] == PlacementState.CLOSED) {
            placementStates[placementId] = PlacementState.LOADED
            wrapped.onAppOpenAdLoaded(placementId)
        }
    }

    override fun onAppOpenAdShown(placementId: String) {
        placementStates[placementId] = PlacementState.SHOWN
        wrapped.onAppOpenAdShown(placementId)
    }
}
