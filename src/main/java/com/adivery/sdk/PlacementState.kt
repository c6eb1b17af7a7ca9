package com.adivery.sdk

/**
 * Where a placement stands in its show cycle.
 */
internal enum class PlacementState {
    LOADED, SHOWN, CLOSED
}
