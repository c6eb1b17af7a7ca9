/*
 * Wraps each network's listener so a waterfall reports to the caller in priority order, with the
 * order of wrapCallback calls setting the priority. A load is forwarded only if no network has
 * loaded yet or if this network ranks above the highest-ranked one already loaded. A failure is
 * forwarded only once every wrapper has failed. Shown and click events pass straight through.
 */
package com.adivery.sdk

internal class WaterfallCallbacks {
    val callbacks = ArrayList<NetworkCallback>()

    fun wrapCallback(callback: NativeAdListener, key: String): NativeAdListener {
        val wrapper = NetworkCallback(callback, key)
        callbacks.add(wrapper)
        return wrapper
    }

    inner class NetworkCallback(private val callback: NativeAdListener, private val network: String) : NativeAdListener() {
        private var loaded = false
        private var failed = false

        override fun onAdLoaded(ad: NativeAd) {
            AdLogger.logDebug("on ad loaded: $network")
            // Looked up before loaded is set, so this wrapper finds itself only on a repeat load.
            // With order A, B, C: B loads first and is forwarded. A then finds B, ranks above it
            // and is forwarded. C then finds A and is dropped.
            val firstLoaded = callbacks.firstOrNull { it.loaded }
            val firstLoadedNetwork = firstLoaded?.network
            loaded = true
            if (firstLoadedNetwork == null) {
                callback.onAdLoaded(ad)
                return
            }
            val loadedBeforeNetwork = isBeforeNetwork(firstLoadedNetwork)
            if (loadedBeforeNetwork) {
                AdLogger.logDebug("calling onAdLoaded")
                callback.onAdLoaded(ad)
            }
        }

        // True when this network comes before the already loaded one in the waterfall order
        fun isBeforeNetwork(firstLoadedNetwork: String): Boolean {
            for (callback in callbacks) {
                if (callback.network == network) {
                    return true
                }
                if (callback.network == firstLoadedNetwork) {
                    return false
                }
            }
            return false
        }

        override fun onAdLoadFailed(reason: String) {
            failed = true
            val allLoadFailed = callbacks.all { it.failed }
            if (allLoadFailed) {
                callback.onAdLoadFailed(reason)
            }
        }

        override fun onAdShown() {
            callback.onAdShown()
        }

        override fun onAdShowFailed(reason: String) {
            // Uses the same flag as load failures, so a load failure in one network counts toward
            // a show failure in another.
            failed = true
            val allShowFailed = callbacks.all { it.failed }
            if (allShowFailed) {
                callback.onAdShowFailed(reason)
            }
        }

        override fun onAdClicked() {
            callback.onAdClicked()
        }
    }
}
