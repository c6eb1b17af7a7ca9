package com.adivery.sdk

/**
 * The app's listener of a banner or native ad view. Every event is a no-op by default.
 */
abstract class BannerListener {
    open fun onAdLoaded() {}
    open fun onError(reason: String) {}
    open fun onAdClicked() {}
}
