/*
 * Each network attempt in the banner waterfall wraps the caller's callback with a tracker keyed by
 * network id, then asks the adapter to stream a banner of the configured size, passing
 * retryOnError through.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View

internal class BannerLoader(adivery: AdiverySdk, val bannerSize: BannerSize, val retryOnError: Boolean) : AdLoader<ViewAdCallback, View>(adivery) {

    private val waterfall: WaterfallTracker = WaterfallTracker()

    class NoOp : Function2<Context?, Function0<Unit>?, Unit> {
        companion object {
            val NO_OP = NoOp()
        }

        override fun invoke(p1: Context?, p2: Function0<Unit>?) {
        }
    }

    override fun loadNetwork(context: Context, placementId: String, adNetwork: AdRequest.NetworkInfo, networkAdapter: AdAdapter, response: AdRequest.NetworkConfigResponse, callback: ViewAdCallback) {
        val wrappedCallback = waterfall.wrap(callback, adNetwork.id)
        // Calls removeAd for the placement before a new stream is created for it.
        networkAdapter.removeAd(placementId)
        networkAdapter.createStream(context, placementId, "BANNER", adNetwork, response, wrappedCallback, {
            networkAdapter.createBanner(bannerSize)
        }, NoOp.NO_OP, retryOnError = retryOnError)
    }

}
