/*
 * Callback for native ad loads in which every hook does nothing by default, so subclasses override
 * only the events they need.
 */
package com.adivery.sdk

abstract class NativeAdListener: AdCallback() {
    open fun onAdLoaded(ad: NativeAd) {}
    open fun onAdShown() {}
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdClicked() {}
    override fun onAdShowFailed(reason: String) {}
}
