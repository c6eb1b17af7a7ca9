/*
 * Adapts banner loading to NetworkAdLoader. createLoader defers load until the loader runs its
 * block, then wraps the caller's callback so that loaded views and failures are reported back to
 * that loader. Show failures and clicks go to the caller's callback.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View
import org.json.JSONObject

abstract class BannerLoaderFactory : AdLoaderFactory<ViewAdCallback>() {

    /**
     * Each load gets a GuardedListener bound to the NetworkAdLoader that runs it.
     */
    override fun createLoader(context: Context, params: JSONObject, callback: ViewAdCallback): NetworkAdLoader {
        return NetworkAdLoader { adLoader ->
            load(context, params, GuardedListener(adLoader, callback))
        }
    }

    // Forwards events only while the loader still accepts them.
    private class GuardedListener(private val adLoader: NetworkAdLoader, private val callback: ViewAdCallback) : ViewAdCallback() {
        override fun onViewLoaded(adView: View) {
            // isLoaded gates every event, and the caller's callback gets the view before the
            // loader is told of success.
            if (adLoader.isLoaded()) {
                callback.onViewLoaded(adView)
                adLoader.notifySuccess()
            }
        }

        override fun onAdLoadFailed(reason: String) {
            if (adLoader.isLoaded()) {
                // Load failures are reported only to the loader and never reach the caller's
                // callback.
                adLoader.notifyFailure(reason)
            }
        }

        override fun onAdShowFailed(reason: String) {
            if (adLoader.isLoaded()) {
                callback.onAdShowFailed(reason)
            }
        }

        override fun onAdClicked() {
            if (adLoader.isLoaded()) {
                callback.onAdClicked()
            }
        }
    }


}
