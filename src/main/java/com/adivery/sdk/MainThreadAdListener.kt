/*
 * Decorates a NativeAdListener: each of the five overridden callbacks forwards its arguments
 * unchanged to the wrapped callback, inside a lambda handed to AdUtils.runOnUiThread rather than
 * being called directly.
 */
package com.adivery.sdk

class MainThreadAdListener(private val callback: NativeAdListener) : NativeAdListener() {

    override fun onAdLoaded(ad: NativeAd) {
        AdUtils.runOnUiThread({ callback.onAdLoaded(ad) })
    }

    override fun onAdShown() {
        AdUtils.runOnUiThread({ callback.onAdShown() })
    }

    override fun onAdLoadFailed(reason: String) {
        AdUtils.runOnUiThread({ callback.onAdLoadFailed(reason) })
    }

    override fun onAdClicked() {
        AdUtils.runOnUiThread({ callback.onAdClicked() })
    }

    override fun onAdShowFailed(reason: String) {
        AdUtils.runOnUiThread({ callback.onAdShowFailed(reason) })
    }

}
