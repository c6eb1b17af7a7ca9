/*
 * Connects the Chartboost SDK to the mediation layer as the adapter keyed CHARTBOOST. start sets
 * consent, the proxy flag and the app credentials from params. createRewardedInterstitial returns
 * a loader that caches a rewarded video per ad unit id. A delegate then forwards the SDK's
 * callbacks for that id to the RewardedCallback and to the adapter's event queue. fetchAd makes no
 * request of its own and completes with a null response.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.mediation.ChartboostURL
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError.CBImpressionError
import org.json.JSONObject

internal class ChartboostAdapter : AdAdapter("CHARTBOOST", "com.chartboost.sdk.Chartboost") {

    override fun fetchAd(
        context: Context, adivery: AdiverySdk, placementId: String, placementType: String,
        response: AdRequest.NetworkConfigResponse?, count: Int
    ): AsyncResult<AdRequest.NetworkConfigResponse?> {
        return AsyncResult.supplyAsync { nullResponse() }
    }

    override fun resolveAdUnitId(
        placementId: String,
        network: AdRequest.NetworkInfo
    ): String {
        // getString throws a JSONException when the network json has no ad_unit_id.
        return network.json.getString("ad_unit_id")
    }

    companion object {
        private fun nullResponse(): AdRequest.NetworkConfigResponse? = null
    }

    override fun start() {
        AdLogger.logDebug("chartoost initialize called")
        if (gdpr)
            Chartboost.setPIDataUseConsent(adivery.application, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL)
        try {
            // Any failure reading local, such as a missing key, is swallowed and leaves useProxy
            // as it was.
            ChartboostURL.useProxy = params.getString("local") == "true"
        } catch (e: Throwable) {
        }
        Chartboost.startWithAppId(adivery.application, params.getString("app_id"), params.getString("signature_id"))
        Chartboost.setShouldPrefetchVideoContent(true)
        Chartboost.setAutoCacheAds(true)
        Chartboost.setLoggingLevel(CBLogging.Level.ALL)
    }

    override fun createRewardedInterstitial(): RewardedLoaderFactory {
        try {
            ChartboostURL.useProxy = params.getString("local") == "true"
        } catch (e: Throwable) {
        }
        return ChartboostRewardedLoader(this)
    }


    override fun setDebugMode(loggingEnabled: Boolean) {
    }

    // A Chartboost rewarded ad, kept by this adapter's streams.
    abstract class RewardedAd : LoadedAd() {
        /**
         * Matches the key this adapter registers with, CHARTBOOST.
         */
        override val type: String
            get() = "CHARTBOOST"
    }

    internal class ChartboostRewardedLoader(val owner: ChartboostAdapter) : RewardedLoaderFactory() {
        override fun load(context: Context, params: JSONObject, callback: RewardedCallback) {
            val adUnitId = params.optString("ad_unit_id")
            // A missing or empty ad_unit_id returns without caching or calling back.
            if (adUnitId.isEmpty()) return
            // Each delegate callback below acts on the callback only when the location equals this
            // adUnitId.
            Chartboost.setDelegate(ChartboostDelegateAdapter(adUnitId, callback, this, owner))
            Chartboost.cacheRewardedVideo(adUnitId)
        }

        internal class ChartboostDelegateAdapter(
            private val adUnitId: String,
            private val callback: RewardedCallback,
            private val loader: ChartboostRewardedLoader,
            private val adapter: ChartboostAdapter
        ) : ChartboostDelegate() {
            override fun didCacheRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdLoaded(ChartboostRewardedAd(adUnitId))
                }
            }

            override fun didClickRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdClicked()
                }
            }

            override fun didCloseRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    // Reports the flag set by didCompleteRewardedVideo. Completion followed by
                    // close gives onRewarded(true); a close without completion reports whatever
                    // the loader's flag already holds.
                    callback.onRewarded(loader.isRewarded)
                }
            }

            override fun didDismissRewardedVideo(location: String?) {
            }

            override fun didCompleteRewardedVideo(location: String?, reward: Int) {
                if (location == adUnitId) {
                    loader.isRewarded = true
                    // Records a complete event on the network entry for this ad unit; nothing is
                    // queued if the adapter has no ad under that id.
                    adapter.findAd(adUnitId)?.network?.events?.enqueueEvents("complete")
                }
            }

            override fun didDisplayRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    // Shown and an impression event are reported together each time Chartboost
                    // displays this ad unit's video.
                    callback.onAdShown()
                    adapter.findAd(adUnitId)?.network?.events?.enqueueEvents("impression")
                }
            }

            override fun didFailToLoadRewardedVideo(location: String?, error: CBImpressionError?) {
                if (location == adUnitId) {
                    callback.onAdLoadFailed(error.toString())
                }
                // Schedules a later retry on the fetcher of this ad unit's ad, even when the
                // failure was for another location.
                adapter.findAd(adUnitId)?.fetcher?.retryLater()
            }

            class ChartboostRewardedAd(private val location: String) :
                RewardedAd() {

                override fun show(onShowFailed: (() -> Unit)?) {
                    // With nothing cached, onShowFailed lets the caller fall back instead of the
                    // show doing nothing.
                    if (Chartboost.hasRewardedVideo(location)) Chartboost.showRewardedVideo(location)
                    else onShowFailed?.invoke()
                }

                /**
                 * Uses the same check as show, so true here means show will not fall back to
                 * onShowFailed unless the cache changes in between.
                 */
                override fun canShow(): Boolean {
                    return Chartboost.hasRewardedVideo(location)
                }
            }
        }
    }
}
