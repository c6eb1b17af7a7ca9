/*
 * Abstract base for loaded ads whose type reports as ADIVERY.
 */
package com.adivery.sdk

internal abstract class AdiveryAdBase : LoadedAd() {
    override val type: String
        get() = "ADIVERY"
}
