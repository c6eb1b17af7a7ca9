package com.adivery.sdk

import android.content.Context

/**
 * Races a placement's networks for a native ad; WaterfallCallbacks passes on the ad of the first
 * network in the placement's order that loads.
 */
class NativeAdLoader(adivery: AdiverySdk, val count: Int, val retryOnError: Boolean) :
    AdLoader<NativeAdListener, Context>(adivery) {

    private val waterfall = WaterfallCallbacks()

    override fun loadNetwork(
        context: Context,
        placementId: String,
        info: AdRequest.NetworkInfo,
        adapter: AdAdapter,
        response: AdRequest.NetworkConfigResponse,
        callback: NativeAdListener
    ) {
        adapter.removeAd(placementId)
        adapter.createStream(context, placementId, "NATIVE", info, response, waterfall.wrapCallback(callback, info.id),
            { adapter.createNative() }, BannerLoader.NoOp.NO_OP, count, retryOnError)
    }
}
