package com.adivery.sdk

/**
 * A blocking request for one value.
 */
interface Fetchable<T> {
    fun get(): T
}
