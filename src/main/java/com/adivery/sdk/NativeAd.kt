package com.adivery.sdk

/**
 * Common base for the ad kinds the container tells apart with is checks.
 */
open class NativeAd {
}
