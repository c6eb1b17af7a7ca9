package com.adivery.sdk

/**
 * All events are no-ops, so subclasses override only what they need.
 */
open class InterstitialCallback : AdiveryAdListener() {
    open fun onAdClosed() {}
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdClicked() {}
    override fun onAdShowFailed(reason: String) {}
}
