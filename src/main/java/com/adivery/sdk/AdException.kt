package com.adivery.sdk

/**
 * A network or server failure: the request may succeed when retried.
 */
class AdException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
