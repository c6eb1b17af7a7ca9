/*
 * Connects the IronSource mediation SDK to the adapter framework for interstitial and rewarded
 * ads. IronSource is initialized in start when a current activity exists. Otherwise a loader
 * initializes it lazily in load when the context it receives is an Activity, and the shared
 * initialized flag lets the loaders skip that step once it has run. Each load registers a new
 * listener in IronSource's single interstitial or rewarded listener slot. The listeners turn
 * IronSource events into framework callbacks and hand back loaded-ad wrappers whose show and
 * canShow call IronSource's static methods. For rewarded ads, the listener sets the loader's
 * isRewarded flag and reports it when the ad closes.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.adivery.mediation.ISURL
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InterstitialListener
import org.json.JSONObject

internal class IronSourceNetwork : AdAdapter("IRONSOURCE", "com.ironsource.mediationsdk.IronSource") {

    /**
     * Becomes true after any IronSource.init call in this class; both loaders read it to decide
     * whether to run their own init.
     */
    var initialized = false

    override fun fetchAd(context: Context, adivery: AdiverySdk, placementId: String, placementType: String,
                         response: AdRequest.NetworkConfigResponse?, count: Int): AsyncResult<AdRequest.NetworkConfigResponse?> {
        return AsyncResult.supplyAsync { null }

    }

    /**
     * The placement id is returned unchanged as the ad unit id, and the network info is not
     * consulted.
     */
    override fun resolveAdUnitId(placementId: String, network: AdRequest.NetworkInfo): String {
        return placementId
    }

    /**
     * If no activity is current yet, initialized stays false, and the first load with an Activity
     * context does the init instead.
     */
    override fun start() {
        val appKey = params.getString("app_key")
        // The proxy flag is set before IronSource.init runs.
        ISURL.useProxy = params.getBoolean("local")
        if (adivery.lifecycleCallbacks.currentActivity != null) {
            IronSource.init(adivery.lifecycleCallbacks.currentActivity, appKey)
            initialized = true
        }
    }

    override fun setDebugMode(loggingEnabled: Boolean) {
        // Only true installs a log listener; false leaves any listener that is already set in
        // place.
        if (loggingEnabled) {
            IronSource.setLogListener { tag, message, level ->
                logIronSourceMessage(tag, message, level)
            }
        }
    }

    override fun createRewardedInterstitial(): RewardedLoaderFactory {
        return IronSourceRewardedLoader(this)
    }

    override fun createStaticInterstitial(): InterstitialLoaderFactory {
        return object: InterstitialLoaderFactory() {

            /**
             * When the adapter is not initialized and the context is not an Activity, init is
             * skipped but the load still goes ahead.
             */
            override fun load(context: Context, params: JSONObject, callback: InterstitialCallback) {

                if (!initialized) {
                    if(context is Activity) {
                        val appKey = this@IronSourceNetwork.params.getString("app_key")
                        IronSource.init(context, appKey)
                        initialized = true
                    }
                }

                // Replacing the global listener on every load means events from an earlier load
                // reach only the newest callback.
                IronSource.setInterstitialListener(IronSourceInterstitialListener(callback, this@IronSourceNetwork))
                IronSource.loadInterstitial()
            }
        }
    }

    internal class IronSourceInterstitialListener(private val callback: InterstitialCallback, private val adapter: IronSourceNetwork): InterstitialListener {

        override fun onInterstitialAdReady() {
            // Each ready event builds a new wrapper that holds no ad state, because showing goes
            // through IronSource's static interstitial.
            callback.onAdLoaded(IronSourceInterstitialAd(adapter))
        }

        override fun onInterstitialAdLoadFailed(ironSourceError: IronSourceError?) {
            // The fallback text is used when the error or its message is null.
            callback.onAdLoadFailed(ironSourceError?.errorMessage ?: "No Ad found to show")
        }

        override fun onInterstitialAdOpened() {}

        /**
         * A closed interstitial is reported to the callback as `onAdClosed`.
         */
        override fun onInterstitialAdClosed() {
            callback.onAdClosed()
        }

        override fun onInterstitialAdShowSucceeded() {
            callback.onAdShown()
        }

        override fun onInterstitialAdShowFailed(ironSourceError: IronSourceError?) {
            callback.onAdShowFailed(ironSourceError?.errorMessage ?: "Internal error")
        }

        override fun onInterstitialAdClicked() {
            callback.onAdClicked()
        }


        /**
         * type reports the owning adapter's key; canShow checks IronSource's readiness at call
         * time rather than relying on the load result.
         */
        internal class IronSourceInterstitialAd(private val adapter: IronSourceNetwork): LoadedAd() {

            override val type: String
                get() = adapter.key

            override fun show(onShowFailed: (()->Unit)?) {
                IronSource.showInterstitial()
            }

            override fun canShow(): Boolean = IronSource.isInterstitialReady()

        }
    }

    class IronSourceRewardedLoader(private val adapter: IronSourceNetwork): RewardedLoaderFactory() {

        override fun load(context: Context, params: JSONObject, callback: RewardedCallback) {

            if (!adapter.initialized) {
                if(context is Activity) {
                    val appKey = adapter.params.getString("app_key")
                    IronSource.init(context, appKey)
                    adapter.initialized = true
                }
            }
            // The listener is set before the availability check so that later availability changes
            // still reach this callback.
            IronSource.setRewardedVideoListener(IronSourceRewardedListener(callback, this, adapter))

            // An already available video is reported at once. Otherwise nothing is reported here,
            // and onRewardedVideoAvailabilityChanged delivers the result later.
            if (IronSource.isRewardedVideoAvailable()) {
                AdLogger.logDebug("IS: rewarded available")
                callback.onAdLoaded(IronSourceRewardedAd(adapter))
            } else {
                AdLogger.logDebug("IS: rewarded not available")
            }
        }

        internal class IronSourceRewardedAd(private val adapter: IronSourceNetwork): LoadedAd() {

            override val type: String
                get() = adapter.key

            override fun show(onShowFailed: (()->Unit)?) {
                IronSource.showRewardedVideo()
            }
        }

        /**
         * Same as IronSourceRewardedAd, plus a canShow that checks IronSource's availability at
         * call time.
         */
        internal class IronSourceReadyRewardedAd(private val adapter: IronSourceNetwork): LoadedAd() {

            override val type: String
                get() = adapter.key

            override fun show(onShowFailed: (()->Unit)?) {
                IronSource.showRewardedVideo()
            }

            override fun canShow(): Boolean = IronSource.isRewardedVideoAvailable()
        }

        internal class IronSourceRewardedListener(private val callback: RewardedCallback, private val loader: IronSourceRewardedLoader, private val adapter: IronSourceNetwork) : com.ironsource.mediationsdk.sdk.RewardedVideoListener {
            override fun onRewardedVideoAdStarted() {
            }

            override fun onRewardedVideoAdEnded() {
            }

            override fun onRewardedVideoAdRewarded(placement: Placement?) {
                // The reward is only recorded on the loader here; it reaches the callback when the
                // ad closes.
                loader.isRewarded = true
            }

            override fun onRewardedVideoAdShowFailed(ironSourceError: IronSourceError?) {
                callback.onAdShowFailed(ironSourceError?.errorMessage ?: "Internal error")
            }

            override fun onRewardedVideoAvailabilityChanged(available: Boolean) {
                // IronSource pushes availability, so a single load can produce several onAdLoaded
                // or onAdLoadFailed calls as availability flips between true and false.
                if (!available) {
                    callback.onAdLoadFailed("No Ad found to show")
                } else {
                    callback.onAdLoaded(IronSourceReadyRewardedAd(adapter))
                }
            }

            override fun onRewardedVideoAdOpened() {
                // Opening the video counts as the ad being shown.
                callback.onAdShown()
            }

            override fun onRewardedVideoAdClosed() {
                // Passes true only if a reward event arrived through this listener before the
                // close.
                callback.onRewarded(loader.isRewarded)
            }


            override fun onRewardedVideoAdClicked(placement: Placement?) {
                callback.onAdClicked()
            }
        }
    }

    companion object {

        /**
         * Logs "tag: message - level" at info level; a null tag or message appears as "null"
         * through string templates.
         */
        private fun logIronSourceMessage(tag: IronSourceTag?, message: String?, level: Int) {
            AdLogger.logInfo("$tag: $message - $level")
        }
    }
}
