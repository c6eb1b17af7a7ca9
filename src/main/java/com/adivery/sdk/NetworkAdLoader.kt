package com.adivery.sdk

/**
 * loaded becomes true as soon as load starts, before the task runs. Only notifyFailure clears it;
 * notifySuccess leaves it unchanged.
 */
class NetworkAdLoader(private val adLoaderTask: (NetworkAdLoader) -> Unit) {

    private var loaded: Boolean = false

    fun isLoaded() = loaded

    private var callbacks: LoaderCallbacks? = null

    fun notifySuccess() {
        callbacks?.onSuccess()
    }

    fun notifyFailure(reason: String) {
        loaded = false
        callbacks?.onFailure(reason)
    }

    fun load(callbacks: LoaderCallbacks) {
        this.callbacks = callbacks
        loaded = true
        adLoaderTask(this)
    }

    interface LoaderCallbacks {
        fun onSuccess()
        fun onFailure(reason: String)
    }
}
