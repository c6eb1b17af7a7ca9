package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Loads native ads. Like InterstitialLoaderFactory, events pass on only while the loader is
 * loaded.
 */
abstract class NativeLoaderFactory : AdLoaderFactory<NativeAdListener>() {
    override fun createLoader(context: Context, params: JSONObject, callback: NativeAdListener): NetworkAdLoader {
        return NetworkAdLoader { adLoader ->
            load(context, params, object : NativeAdListener() {
                override fun onAdLoaded(ad: NativeAd) {
                    if (adLoader.isLoaded()) {
                        callback.onAdLoaded(ad)
                        adLoader.notifySuccess()
                    }
                }

                override fun onAdLoadFailed(reason: String) {
                    if (adLoader.isLoaded()) adLoader.notifyFailure(reason)
                }

                override fun onAdShowFailed(reason: String) {
                    if (adLoader.isLoaded()) callback.onAdShowFailed(reason)
                }

                override fun onAdShown() {
                    if (adLoader.isLoaded()) callback.onAdShown()
                }

                override fun onAdClicked() {
                    if (adLoader.isLoaded()) callback.onAdClicked()
                }
            })
        }
    }
}
