package com.adivery.sdk

import android.content.Context

/**
 * The fetch task's completion marks this active and loads. Load errors are retried every 10 s
 * unless retryOnError is false or the error is an SdkException or UnsupportedAdException.
 */
abstract class RetryingFetcher<T, S: Context>(
    private val retryOnError: Boolean = true
) {

    private var active: Boolean = false
    var result: T? = null

    fun storeResult(fetchedObject: T) {
        result = fetchedObject
    }

    abstract fun reportError(networkErrorMessage: String)
    abstract fun createFetchTask(): AsyncResult<*>?

    abstract fun createLoadTask(): AsyncResult<*>

    abstract fun isReady(): Boolean
    abstract fun showAd(context: S?, showFailed: (() -> Unit)? = null)

    fun load() {
        loadIfActive()
    }

    fun isActive() = active

    fun fetch() {
        // A null task does nothing and leaves active unchanged.
        createFetchTask()
            ?.onComplete { activateAndLoad(this) }
            ?.onError { onFetchError(this, it) }
    }

    fun deactivate() {
        active = false
    }

    companion object {

        private fun onFetchError(fetcher: RetryingFetcher<*,*>, it: Throwable): Void? {
            val networkError = it.message ?: "Internal error"
            fetcher.reportError(networkError)
            it.printStackTrace()
            // Only the error's cause is checked here. Any other cause reruns the whole fetch after
            // 10 s (10000 ms).
            when (it.cause) {
                is SdkException -> fetcher.deactivate()
                else -> {
                    if (!fetcher.retryOnError) {
                        fetcher.deactivate()
                        return null
                    }
                    AdUtils.runDelayed({ fetchNow(fetcher) }, 10000L)
                }
            }
            return null
        }

        @Suppress("UNUSED_PARAMETER") // Required by the success callback signature
        private fun ignoreResult(it: Any?) {}

        private fun onLoadError(fetcher: RetryingFetcher<*,*>, it: Throwable): Void? {
            // As with fetch errors, the error arrives wrapped (CompletionException): its cause is checked.
            when (val error = it.cause ?: it) {
                is UnsupportedAdException, is SdkException -> {
                    fetcher.reportError(error.message ?: "Internal error")
                    fetcher.deactivate()
                }
                else -> {
                    AdLogger.logDebug("fetch error", it)
                    fetcher.retryLater()
                }
            }
            return null
        }

        private fun fetchNow(fetcher: RetryingFetcher<*,*>) {
            fetcher.fetch()
        }

        private fun activateAndLoad(fetcher: RetryingFetcher<*,*>) {
            fetcher.active = true
            fetcher.loadIfActive()
        }

        private fun runLoad(fetcher: RetryingFetcher<*,*>) {
            fetcher.loadIfActive()
        }
    }

    fun retryLater() {
        if (!retryOnError) {
            deactivate()
            return
        }

        // Only the load step is retried, not the fetch.
        AdUtils.runDelayed({ runLoad(this) }, 10000L)
    }

    fun loadIfActive() {
        // Inactive fetchers never create a load task.
        if (active) {
            createLoadTask()
                .onSuccess { ignoreResult(it) }
                .onError { onLoadError(this, it) }
        }
    }
}
