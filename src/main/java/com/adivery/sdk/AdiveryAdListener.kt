package com.adivery.sdk

/**
 * A callback of a full-screen ad: it also hears when the ad is shown.
 */
abstract class AdiveryAdListener : AdCallback() {
    open fun onAdShown() {}
}
