/*
 * Relays ad events to a publisher InterstitialCallback on the UI thread while enforcing a
 * per-placement impression cap through the ImpressionStore: the cap is checked when show is
 * called, and an impression is recorded on each shown event.
 */
package com.adivery.sdk

internal class CappedAdCallback(private val placementId: String, private val manager: ImpressionStore, private val callback: InterstitialCallback) : InterstitialCallback() {

    override fun onAdLoaded(loadedAd: LoadedAd) {
        super.onAdLoaded(loadedAd)
        AdUtils.runOnUiThread {
            callback.onAdLoaded(object : AdiveryAdBase() {
                override fun show(onShowFailed: (() -> Unit)?) {
                    // The cap is checked on each show call, so a capped ad reports a show failure
                    // through this wrapper instead of displaying.
                    if (manager.canShow(placementId)) {
                        loadedAd.show(onShowFailed)
                    } else {
                        this@CappedAdCallback.onAdShowFailed("Impression Cap exceeded.")
                    }
                }
            })
        }
    }

    override fun onAdLoadFailed(reason: String) {
        AdUtils.runOnUiThread { callback.onAdLoadFailed(reason) }
    }

    override fun onAdShown() {
        // Recorded before dispatch so that later canShow checks already count this impression.
        manager.recordImpression(placementId)
        AdUtils.runOnUiThread { callback.onAdShown() }
    }

    override fun onAdShowFailed(reason: String) {
        AdUtils.runOnUiThread { callback.onAdShowFailed(reason) }
    }

    override fun onAdClicked() {
        AdUtils.runOnUiThread { callback.onAdClicked() }
    }

    override fun onAdClosed() {
        AdUtils.runOnUiThread { callback.onAdClosed() }
    }
}
