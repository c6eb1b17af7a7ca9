/*
 * Relays view ad callbacks to another ViewAdCallback, posting each one through
 * AdUtils.runOnUiThread so the receiver runs on the UI thread whatever thread raised the event.
 */
package com.adivery.sdk

import android.view.View

internal class MainThreadAdCallback(private val callback: ViewAdCallback) : ViewAdCallback() {

    override fun onViewLoaded(adView: View) {
        AdUtils.runOnUiThread { callback.onViewLoaded(adView) }
    }

    override fun onAdLoadFailed(reason: String) {
        AdUtils.runOnUiThread { this.callback.onAdLoadFailed(reason) }
    }

    override fun onAdShowFailed(reason: String) {
        AdUtils.runOnUiThread { this.callback.onAdShowFailed(reason) }
    }

    override fun onAdClicked() {
        AdUtils.runOnUiThread { this.callback.onAdClicked() }
    }
}
