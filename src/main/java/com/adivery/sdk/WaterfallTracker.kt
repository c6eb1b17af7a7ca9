/*
 * Wraps the callbacks of several networks in one waterfall, recording them in wrap order, and that
 * order is their priority. A loaded view reaches the caller if no network has loaded yet, or if
 * its network ranks before the first one that did. A load or show failure is passed on only after
 * every wrapped network has failed, and clicks always pass through.
 */
package com.adivery.sdk

import android.view.View

class WaterfallTracker {
    /**
     * Shared by all listeners, so wrap must be called for every network before their results start
     * arriving.
     */
    val entries = ArrayList<NetworkListener>()

    fun wrap(callback: ViewAdCallback, key: String): ViewAdCallback {
        val adaptedCallback = NetworkListener(callback, key)
        entries.add(adaptedCallback)

        return adaptedCallback
    }


    inner class NetworkListener(
        private val delegate: ViewAdCallback,
        private val network: String
    ) : ViewAdCallback() {
        var loaded = false
        var finished = false

        override fun onViewLoaded(adView: View) {
            // find returns the earliest-wrapped network that has already loaded. With wrap order
            // A, B, C and B loaded, C's view is dropped and A's is delivered.
            entries.find { it.loaded }?.also {
                loaded = true
                if (isBefore(it.network)) {
                    delegate.onViewLoaded(adView)
                }
            } ?: run {
                loaded = true
                delegate.onViewLoaded(adView)
            }
        }

        // True when this listener's network comes before the given one in the waterfall order.
        private fun isBefore(network: String): Boolean {
            for (entry in entries) {
                if (entry.network == this.network) {
                    return true
                }
                if (entry.network == network) {
                    return false
                }
            }
            return false
        }


        override fun onAdLoadFailed(reason: String) {
            finished = true
            // The reason passed on is that of the last network to fail.
            if (entries.all { it.finished }) {
                delegate.onAdLoadFailed(reason)
            }
        }

        override fun onAdShowFailed(reason: String) {
            finished = true
            if (entries.all { it.finished }) {
                delegate.onAdShowFailed(reason)
            }
        }

        override fun onAdClicked() {
            delegate.onAdClicked()
        }

    }
}
