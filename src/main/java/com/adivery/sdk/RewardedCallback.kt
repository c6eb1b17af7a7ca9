package com.adivery.sdk

/**
 * No-op defaults, so subclasses override only the callbacks they need.
 */
abstract class RewardedCallback : AdiveryAdListener() {
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdShown() {}
    open fun onRewarded(isRewarded: Boolean) {}
    override fun onAdClicked() {}
}
