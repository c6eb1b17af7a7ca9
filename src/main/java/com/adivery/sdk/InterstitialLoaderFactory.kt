package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Wraps the subclass's load callbacks. Each event is forwarded only while adLoader.isLoaded() is
 * true and is dropped otherwise.
 */
abstract class InterstitialLoaderFactory : AdLoaderFactory<InterstitialCallback>() {
    override fun createLoader(
        context: Context, params: JSONObject, callback: InterstitialCallback
    ): NetworkAdLoader {
        return NetworkAdLoader { adLoader ->
            // Callbacks are only forwarded while the loader is still active.
            load(context, params, object : InterstitialCallback() {
                override fun onAdShown() {
                    if (adLoader.isLoaded()) {
                        callback.onAdShown()
                    }
                }

                override fun onAdClosed() {
                    if (adLoader.isLoaded()) {
                        callback.onAdClosed()
                    }
                }

                override fun onAdClicked() {
                    if (adLoader.isLoaded()) {
                        callback.onAdClicked()
                    }
                }

                override fun onAdLoaded(ad: LoadedAd) {
                    if (adLoader.isLoaded()) {
                        // The ad is handed to the callback before the loader is marked successful.
                        callback.onAdLoaded(ad)
                        adLoader.notifySuccess()
                    }
                }

                override fun onAdLoadFailed(reason: String) {
                    if (adLoader.isLoaded()) {
                        // A load failure goes only to the loader, never straight to the callback.
                        adLoader.notifyFailure(reason)
                    }
                }

                override fun onAdShowFailed(reason: String) {
                    if (adLoader.isLoaded()) {
                        callback.onAdShowFailed(reason)
                    }
                }
            })
        }
    }
}
