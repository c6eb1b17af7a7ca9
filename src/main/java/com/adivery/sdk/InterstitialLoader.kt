package com.adivery.sdk

import android.app.Activity
import android.content.Context

internal class InterstitialLoader(adivery: AdiverySdk) : AdLoader<CappedAdCallback, Context>(adivery) {
    override fun loadNetwork(
        context: Context,
        placementId: String,
        info: AdRequest.NetworkInfo,
        adapter: AdAdapter,
        response: AdRequest.NetworkConfigResponse,
        callback: CappedAdCallback
    ) {
        adapter.createStream(context, placementId, "INTERSTITIAL", info, response, callback,
            { adapter.createStaticInterstitial() }, { showContext: Context?, showFailed: (() -> Unit)? ->
            val ad = adapter.findAd(placementId)?.fetcher?.result
            if (adivery.impressionCaps?.canShow(placementId) == false) {
                callback.onAdShowFailed("Impression cap exceeded")
            } else if (showContext is Activity && ad is ActivityListener) {
                ad.onActivity(showContext)
            } else ad?.show(showFailed)
            // A loaded ad is offered once.
            adapter.findAd(placementId)?.fetcher?.result = null
        })
    }
}
