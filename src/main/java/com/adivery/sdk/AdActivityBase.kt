package com.adivery.sdk

import android.app.Activity

/**
 * A full-screen ad shown by AdActivity, which hands it its activity and ad before onCreate and
 * forwards its lifecycle to it.
 */
abstract class AdActivityBase {
    internal lateinit var host: Activity
    internal lateinit var ad: AdObject<out AdiveryAdListener>
    private var dismissed = false

    open fun onCreate() {}

    open fun render() {}

    open fun onStart() {}

    open fun onResume() {}

    open fun onPause() {}

    open fun onStop() {}

    open fun onDestroy() {}

    open fun onBackPressed() {}

    /**
     * Finishes the host activity.
     */
    open fun finish() {
        host.finish()
    }

    /**
     * Tells the ad's callback once that the ad was closed, then finishes: a rewarded ad hears
     * onRewarded (true when "video_status" is REWARDED), an interstitial hears onAdClosed.
     */
    fun dismiss() {
        if (!dismissed) {
            dismissed = true
            when (val callback = ad.callback) {
                is RewardedCallback -> callback.onRewarded(ad.json.optString("video_status") == "REWARDED")
                is InterstitialCallback -> callback.onAdClosed()
            }
        }
        finish()
    }
}
