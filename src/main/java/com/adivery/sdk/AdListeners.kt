/*
 * Helpers that forward interstitial and rewarded ad events to `CappedAdListener`s. The `Set`
 * versions deliver each event to every listener in the set, in iteration order. The `HashMap`
 * versions deliver only to the listener stored under the same placement id, and do nothing when no
 * listener is stored there. In both forms, the placement id given is passed through unchanged.
 */
package com.adivery.sdk

internal fun Set<CappedAdListener>.callOnInterstitialAdLoaded(placementId: String) {
    this.forEach {
        it.onInterstitialAdLoaded(placementId)
    }
}

internal fun Set<CappedAdListener>.callOnInterstitialAdShown(placementId: String) {
    this.forEach {
        it.onInterstitialAdShown(placementId)
    }
}

internal fun Set<CappedAdListener>.callOnInterstitialAdClosed(placementId: String) {
    this.forEach {
        it.onInterstitialAdClosed(placementId)
    }
}

internal fun Set<CappedAdListener>.callOnInterstitialAdClicked(placementId: String) {
    this.forEach {
        it.onInterstitialAdClicked(placementId)
    }
}

/**
 * Errors are delivered through the listener's `log(placementId, reason)`; no separate error
 * callback is called.
 */
internal fun Set<CappedAdListener>.callOnError(placementId: String, reason: String) {
    this.forEach {
        it.log(placementId, reason)
    }
}

internal fun Set<CappedAdListener>.callOnRewardedAdLoaded(placementId: String) {
    this.forEach {
        it.onRewardedAdLoaded(placementId)
    }
}

internal fun Set<CappedAdListener>.callOnRewardedAdShown(placementId: String) {
    this.forEach {
        it.onRewardedAdShown(placementId)
    }
}

internal fun Set<CappedAdListener>.callOnRewardedAdClosed(placementId:String, rewarded: Boolean) {
    this.forEach {
        it.onRewardedAdClosed(placementId, rewarded)
    }
}

internal fun Set<CappedAdListener>.callOnRewardedAdClicked(placementId: String) {
    this.forEach {
        it.onRewardedAdClicked(placementId)
    }
}

/**
 * The placement id is used both as the map key and as the argument passed to the listener.
 */
internal fun HashMap<String, CappedAdListener>.callOnInterstitialAdLoaded(placementId: String) {
    this.get(placementId)?.let { it.onInterstitialAdLoaded(placementId) }
}

internal fun HashMap<String, CappedAdListener>.callOnInterstitialAdShown(placementId: String) {
    this.get(placementId)?.let { it.onInterstitialAdShown(placementId) }
}

internal fun HashMap<String, CappedAdListener>.callOnInterstitialAdClosed(placementId: String) {
    this.get(placementId)?.let { it.onInterstitialAdClosed(placementId) }
}

internal fun HashMap<String, CappedAdListener>.callOnInterstitialAdClicked(placementId: String) {
    this.get(placementId)?.let { it.onInterstitialAdClicked(placementId) }
}

internal fun HashMap<String, CappedAdListener>.callOnError(placementId: String, reason: String) {
    this.get(placementId)?.let { it.log(placementId, reason) }
}

internal fun HashMap<String, CappedAdListener>.callOnRewardedAdLoaded(placementId: String) {
    this.get(placementId)?.let { it.onRewardedAdLoaded(placementId) }
}

internal fun HashMap<String, CappedAdListener>.callOnRewardedAdShown(placementId: String) {
    this.get(placementId)?.let { it.onRewardedAdShown(placementId) }
}

/**
 * The `rewarded` flag is forwarded as given, to the single listener keyed by `placementId`.
 */
internal fun HashMap<String, CappedAdListener>.callOnRewardedAdClosed(placementId:String, rewarded: Boolean) {
    this.get(placementId)?.let { it.onRewardedAdClosed(placementId, rewarded) }
}

internal fun HashMap<String, CappedAdListener>.callOnRewardedAdClicked(placementId: String) {
    this.get(placementId)?.let { it.onRewardedAdClicked(placementId) }
}
