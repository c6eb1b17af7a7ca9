/*
 * Sits between an ad source's rewarded callbacks and the app's RewardedCallback, relaying each
 * event to the app through AdUtils.runOnUiThread. On load it hands the app a wrapper ad whose show
 * first asks the ImpressionStore whether this placement may show. Each onAdShown records an
 * impression there before relaying, so later show calls see the updated count.
 */
package com.adivery.sdk

class PlacementAdListener(
    private val placementId: String,
    private val manager: ImpressionStore,
    private val callback: RewardedCallback
) : RewardedCallback() {

    private var rewardListener : (() -> Unit)? = null

    fun setRewardListener(rewardedListener: () -> Unit) {
        this.rewardListener = rewardedListener;
    }

    override fun onAdLoaded(loadedAd: LoadedAd) {
        super.onAdLoaded(loadedAd)

        AdUtils.runOnUiThread({
            callback.onAdLoaded(object : AdiveryAdBase() {
                override fun show(onShowFailed: (() -> Unit)?) {
                    if (manager.canShow(placementId)) {
                        loadedAd.show(onShowFailed)
                    } else {
                        // When the cap refuses, the failure goes through this listener's
                        // onAdShowFailed, so the app gets it on the UI thread; the onShowFailed
                        // lambda is not called in this case.
                        this@PlacementAdListener.onAdShowFailed("Impression Cap exceeded.")
                    }
                }
            })
        })
    }

    override fun onAdLoadFailed(reason: String) {
        AdUtils.runOnUiThread({
            callback.onAdLoadFailed(reason)
        })
    }

    override fun onAdShown() {
        manager.recordImpression(placementId)
        AdUtils.runOnUiThread({
            callback.onAdShown()
        })
    }

    override fun onAdShowFailed(reason: String) {
        AdUtils.runOnUiThread({
            callback.onAdShowFailed(reason)
        })
    }

    override fun onAdClicked() {
        AdUtils.runOnUiThread({
            callback.onAdClicked()
        })
    }

    override fun onRewarded(isRewarded: Boolean) {
        AdUtils.runOnUiThread({
            // Copied to a local so the null check and the call see the same value. The reward
            // listener runs before the app's onRewarded, and only when isRewarded is true.
            val listener = rewardListener
            if (isRewarded && listener != null) {
                listener();
            }
            callback.onRewarded(isRewarded)
        })
    }

}
