/*
 * Base callback for ad events: subclasses handle failures and clicks, while a successful load fans
 * out to every registered load listener.
 */
package com.adivery.sdk

abstract class AdCallback {
    var listener: ArrayList<((LoadedAd) -> Unit)>? = ArrayList()
    /**
     * Listeners run in the order they were added, and an override that skips super never reaches
     * them.
     */
    open fun onAdLoaded(loadedAd: LoadedAd) {
        listener?.forEach {
            it?.invoke(loadedAd)
        }
    }

    abstract fun onAdLoadFailed(reason: String)

    abstract fun onAdClicked()

    abstract fun onAdShowFailed(reason: String)

    @Suppress("unused")
    fun addOnAdLoadListener(listener: ((LoadedAd) -> Unit)) {
        this.listener?.add(listener)
    }
}
