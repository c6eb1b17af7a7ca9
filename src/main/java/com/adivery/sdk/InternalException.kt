package com.adivery.sdk

/**
 * An error inside the SDK, such as a request that could not be built.
 */
class InternalException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
