package com.adivery.sdk

abstract class UnityAdsAd : LoadedAd() {

    /**
     * Fixed network type key; concrete subclasses supply the rest.
     */
    override val type: String
        get() = "UNITYADS"
}
