/*
 * Starts ad loads per placement and routes interstitial and rewarded events to two groups of
 * listeners: a global set, and at most one listener per placement id, each wrapped in
 * CappedAdListener. Interstitial and rewarded loaders are remembered by placement id, and showAd,
 * isReady and the IfAbsent methods look them up there. Banner and native loaders are started but
 * not kept. Each event goes first to the global set, then to the placement map, through
 * call-prefixed extension functions.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View

class PlacementLoader (
    private val impressionCapManager: ImpressionStore,
    private val adivery: AdiverySdk
) {
    /**
     * One loader per placement id; a later load for the same id replaces the entry, so showAd and
     * isReady only see the newest loader.
     */
    private val loaders: HashMap<String, AdLoader<out AdCallback, out Context>> = HashMap()
    private val listeners: MutableSet<CappedAdListener> = HashSet()
    private val listenerMap: HashMap<String, CappedAdListener> = HashMap()

    fun addListener(listener: AdEventListener): Boolean {
        return listeners.add(CappedAdListener(listener, this))
    }

    fun removeListener(listener: AdEventListener): Boolean {
        // Removes the first wrapper whose wrapped listener equals the argument; returns false when
        // none matches.
        return listeners.find { it.wrapped == listener }
            ?.run(listeners::remove) ?: false
    }

    fun showAd(placementId: String) {
        val loader = loaders[placementId]
        // When no loader is stored or it holds no ad, this does nothing.
        if (loader != null && loader.hasAd()) {
            loader.showAd(null)
        }
    }

    fun loadInterstitialIfAbsent(ctx: Context, placementId: String) {
        // Checks only that a loader was stored for the id, not that it holds an ad, so after any
        // earlier loadInterstitial for this id it does nothing.
        if (loaders[placementId] == null) {
            loadInterstitial(ctx, placementId)
        }
    }

    fun isReady(placementId: String): Boolean {
        return loaders[placementId]?.hasAd() ?: false
    }

    fun setPlacementListener(placementId: String, listener: AdEventListener) {
        listenerMap.remove(placementId)
        // Replaces any earlier listener for this id, so each placement keeps at most one.
        listenerMap[placementId] = CappedAdListener(listener, this)
    }


    fun removePlacementListener(placementId: String) {
        listenerMap.remove(placementId)
    }

    fun loadBanner(context: Context, placementId: String, bannerSize: BannerSize, callback: ViewAdCallback, retryOnError: Boolean) {
        // The banner loader is not stored, so showAd and isReady never see banners.
        BannerLoader(adivery, bannerSize, retryOnError).startRace(context, placementId, "BANNER", callback, retryOnError = retryOnError)
    }

    fun loadNative(context: Context, placementId: String, callback: NativeAdListener, previousAd: View?, count: Int, retryOnError: Boolean) {
        val ad = NativeAdLoader(adivery, count, retryOnError)
        if (previousAd is NativeAdContainer) {
            // Hands the new loader to the container, whose attach and detach hooks check and
            // deactivate its object stream.
            previousAd.adRace = ad
        }
        ad.startRace(context, placementId, "NATIVE", callback, count, retryOnError)
    }

    fun loadInterstitial(ctx: Context, placementId: String) {
        InterstitialLoader(adivery).apply {
            // Interstitial callbacks go through CappedAdCallback with the placement id and
            // impression store, while loadRewarded uses PlacementAdListener.
            startRace(ctx, placementId, "INTERSTITIAL", CappedAdCallback(placementId, impressionCapManager, object : InterstitialCallback() {
                override fun onAdLoaded(ad: LoadedAd) {
                    // Only onAdLoaded calls the superclass; the other overrides replace its
                    // behaviour entirely.
                    super.onAdLoaded(ad)
                    listeners.callOnInterstitialAdLoaded(placementId)
                    listenerMap.callOnInterstitialAdLoaded(placementId)
                }

                override fun onAdLoadFailed(reason: String) {
                    // Load and show failures both reach listeners as the same error call with the
                    // reason string.
                    listeners.callOnError(placementId, reason)
                    listenerMap.callOnError(placementId, reason)
                }

                override fun onAdShown() {
                    listeners.callOnInterstitialAdShown(placementId)
                    listenerMap.callOnInterstitialAdShown(placementId)
                }

                override fun onAdShowFailed(reason: String) {
                    listeners.callOnError(placementId, reason)
                    listenerMap.callOnError(placementId, reason)
                }

                override fun onAdClicked() {
                    listeners.callOnInterstitialAdClicked(placementId)
                    listenerMap.callOnInterstitialAdClicked(placementId)
                }

                override fun onAdClosed() {
                    listeners.callOnInterstitialAdClosed(placementId)
                    listenerMap.callOnInterstitialAdClosed(placementId)
                }
            }))
            // Stored after startRace returns, so the entry exists even if the load fails, and it
            // replaces any earlier loader for this id.
            loaders[placementId] = this
        }
    }

    fun loadRewarded(ctx: Context, placementId: String) {
        RewardedLoader(adivery).apply {
            startRace(ctx, placementId, "REWARDED", PlacementAdListener(placementId, impressionCapManager, object : RewardedCallback() {
                override fun onAdLoaded(ad: LoadedAd) {
                    super.onAdLoaded(ad)
                    listeners.callOnRewardedAdLoaded(placementId)
                    listenerMap.callOnRewardedAdLoaded(placementId)
                }

                override fun onAdLoadFailed(reason: String) {
                    listeners.callOnError(placementId, reason)
                    listenerMap.callOnError(placementId, reason)
                }

                override fun onAdShown() {
                    listeners.callOnRewardedAdShown(placementId)
                    listenerMap.callOnRewardedAdShown(placementId)
                }

                override fun onAdShowFailed(reason: String) {
                    listeners.callOnError(placementId, reason)
                    listenerMap.callOnError(placementId, reason)
                }

                override fun onAdClicked() {
                    listeners.callOnRewardedAdClicked(placementId)
                    listenerMap.callOnRewardedAdClicked(placementId)
                }

                override fun onRewarded(reward: Boolean) {
                    // onRewarded is forwarded as the closed event, carrying whether the reward was
                    // earned.
                    listeners.callOnRewardedAdClosed(placementId, reward)
                    listenerMap.callOnRewardedAdClosed(placementId, reward)
                }
            }))
            loaders[placementId] = this
        }
    }

    fun loadRewardedIfAbsent(activity: Context, placementId: String) {
        // As with interstitials, any stored loader counts as present, even one whose load failed.
        if (loaders[placementId] == null) {
            loadRewarded(activity, placementId)
        }
    }
}
