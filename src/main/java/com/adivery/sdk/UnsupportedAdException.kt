package com.adivery.sdk

/**
 * Thrown by an adapter asked for an ad format that its network does not serve.
 */
class UnsupportedAdException(message: String) : RuntimeException(message)
