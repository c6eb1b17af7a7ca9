package com.adivery.sdk

/**
 * Wraps a NativeAdListener so every event reaches it on the main thread, letting implementations
 * touch views directly.
 */
class MainThreadAdListener(private val callback: NativeAdListener) : NativeAdListener() {

    override fun onAdLoaded(ad: NativeAd2) {
        AdUtils.runOnMainThread({ callback.onAdLoaded(ad) })
    }

    override fun onAdShown() {
        AdUtils.runOnMainThread({ callback.onAdShown() })
    }

    override fun onAdLoadFailed(reason: String) {
        AdUtils.runOnMainThread({ callback.onAdLoadFailed(reason) })
    }

    override fun onAdClicked() {
        AdUtils.runOnMainThread({ callback.onAdClicked() })
    }

    override fun onAdShowFailed(reason: String) {
        AdUtils.runOnMainThread({ callback.onAdShowFailed(reason) })
    }

}
