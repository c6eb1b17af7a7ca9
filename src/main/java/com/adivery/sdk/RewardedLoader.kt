package com.adivery.sdk

import android.app.Activity
import android.content.Context

internal class RewardedLoader(adivery: AdiverySdk) : AdLoader<PlacementAdListener, Context>(adivery) {
    override fun loadNetwork(
        context: Context,
        placementId: String,
        adNetwork: AdRequest.NetworkInfo,
        networkAdapter: AdAdapter,
        response: AdRequest.NetworkConfigResponse,
        callback: PlacementAdListener
    ) {
        networkAdapter.createStream(context, placementId, "REWARDED", adNetwork, response, callback,
                { callback.setRewardListener { this@RewardedLoader.response?.events?.enqueueEvents("complete") }
                networkAdapter.createRewardedInterstitial()
                }, { showContext: Context?, showFailed: (() -> Unit)? ->
                    val ad = networkAdapter.findAd(placementId)?.fetcher?.result
                    if (adivery.impressionCaps?.canShow(placementId) == false) {
                        callback.onAdShowFailed("Impression cap exceeded")
                    } else if (showContext is Activity && ad is ActivityListener) {
                        ad.onActivity(showContext)
                    } else ad?.show(showFailed)
                    // Cleared after every attempt, including a capped one, so a loaded ad is
                    // offered only once here.
                    networkAdapter.findAd(placementId)?.fetcher?.result = null
                })
    }
}
