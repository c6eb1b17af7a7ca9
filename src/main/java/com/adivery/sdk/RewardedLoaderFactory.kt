package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Loads rewarded ads. Like InterstitialLoaderFactory, events pass on only while the loader is
 * loaded. isRewarded is set by a network when the user has earned the reward.
 */
abstract class RewardedLoaderFactory : AdLoaderFactory<RewardedCallback>() {
    var isRewarded = false

    override fun createLoader(context: Context, params: JSONObject, callback: RewardedCallback): NetworkAdLoader {
        return NetworkAdLoader { adLoader ->
            load(context, params, object : RewardedCallback() {
                override fun onAdLoaded(loadedAd: LoadedAd) {
                    if (adLoader.isLoaded()) {
                        callback.onAdLoaded(loadedAd)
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

                override fun onRewarded(isRewarded: Boolean) {
                    if (adLoader.isLoaded()) callback.onRewarded(isRewarded)
                }
            })
        }
    }
}
