package com.adivery.sdk

/**
 * An error the server reported (HTTP 400) or a response that could not be read: the request is not retried.
 */
class SdkException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
