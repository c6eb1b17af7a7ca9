package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.os.Build
import com.adivery.mediation.UnityAdsURL
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import org.json.JSONException
import org.json.JSONObject

/**
 * Static and rewarded interstitials share one load path, keyed by the network's "placement_id"
 * rather than the SDK placement id.
 */
internal class UnityAdsNetwork : AdAdapter("UNITYADS", "com.unity3d.ads.UnityAds") {

    private val placements = HashMap<String, AdiveryAdListener>()

    /**
     * getString throws JSONException when the network JSON has no "placement_id".
     */
    override fun resolveAdUnitId(placementId: String, network: AdRequest.NetworkInfo) =
        network.json.getString("placement_id")

    /**
     * Needs API 19 (KITKAT) or newer on top of the base availability check.
     */
    override fun isAvailable() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && super.isAvailable()

    override fun start() {
        val metaData = MetaData(application)

        try {
            // Only the exact string "true" turns the proxy on; any failure reading "local" leaves
            // useProxy as it was.
            UnityAdsURL.useProxy = params.getString("local") == "true"
        } catch (t: Throwable) {
        }

        // Consent is committed before initialize so it is already set when the SDK starts.
        metaData["gdpr.consent"] = gdpr
        metaData.commit()
        // optString does not throw when "game_id" is missing.
        val gameId = params.optString("game_id")
        UnityAds.setDebugMode(true)
        UnityAds.initialize(application, gameId, Listener())

    }

    override fun setDebugMode(loggingEnabled: Boolean) {
        UnityAds.setDebugMode(loggingEnabled)
    }

    override fun fetchAd(context: Context, adivery: AdiverySdk, placementId: String, placementType: String, response: AdRequest.NetworkConfigResponse?, count: Int): AsyncResult<AdRequest.NetworkConfigResponse?> {
        return AsyncResult.supplyAsync { return@supplyAsync null }
    }

    override fun createBanner(bannerSize: BannerSize): BannerLoaderFactory {
        return BannerAdLoader(bannerSize)
    }

    override fun createStaticInterstitial(): InterstitialLoaderFactory {
        return object : InterstitialLoaderFactory() {
            override fun load(context: Context, params: JSONObject, callback: InterstitialCallback) {
                this@UnityAdsNetwork.loadAd(context, params, callback)
            }
        }
    }

    override fun createRewardedInterstitial(): RewardedLoaderFactory {
        return object : RewardedLoaderFactory() {
            override fun load(context: Context, params: JSONObject, callback: RewardedCallback) {
                this@UnityAdsNetwork.loadAd(context, params, callback)
            }
        }
    }

    /**
     * A missing placement_id fails the load at once and UnityAds.load is never called.
     */
    private fun loadAd(context: Context, params: JSONObject, callback: AdiveryAdListener) {
        val unityPlacementId: String = try {
            params.getString("placement_id")
        } catch (e: JSONException) {
            AdLogger.logError("UnityAdsAdapter: Failed to get placement_id from ad response params")
            callback.onAdLoadFailed("UnityAds: Failed to get placement_id from ad response params")
            return
        }
        try {
            // Set before each load so this response's "local" value is in effect for the request.
            UnityAdsURL.useProxy = params.getString("local") == "true"
        } catch (t: Throwable) {

        }
        UnityAds.load(unityPlacementId, LoadListener(callback, this, context, unityPlacementId))
    }

    fun findActivity(context: Context): Activity? {
        // The activity tracked by the lifecycle callbacks wins; the context is used only if it is
        // an Activity, otherwise null.
        return adivery.lifecycleCallbacks.currentActivity ?: context as? Activity
    }

    class LoadListener(private val callback: AdiveryAdListener, private val adapter: UnityAdsNetwork, private val context: Context, private val unityPlacementId: String) : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String?) {

            callback.onAdLoaded(object : UnityAdsAd(){
                override fun show(showFailed: (() -> Unit)?) {
                    // The activity is resolved at show time, not load time, and each show gets a
                    // fresh ShowListener on the same callback.
                    UnityAds.show(adapter.findActivity(context), unityPlacementId, ShowListener(callback, showFailed, adapter, unityPlacementId))
                }

                override fun canShow(): Boolean {
                    AdLogger.logDebug("unityAds ready: ${super.canShow()}")
                    return super.canShow()
                }
            })

        }

        override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
            callback.onAdLoadFailed(message ?: "No Ad found to show")
        }

        class ShowListener(private val callback: AdiveryAdListener, private val showFailed: (() -> Unit)?, private val adapter: UnityAdsNetwork, private val unityPlacementId: String) : IUnityAdsShowListener {
            /**
             * The callback hears of the failure before the optional showFailed hook runs.
             */
            override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                callback.onAdShowFailed(message ?: "Internal error")
                AdLogger.logDebug("unityAds show failed")
                showFailed?.invoke()
            }

            override fun onUnityAdsShowStart(placementId: String?) {
                callback.onAdShown()
            }

            override fun onUnityAdsShowClick(placementId: String?) {
                callback.onAdClicked()
            }

            /**
             * The callback type picks the outcome. Rewarded listeners get onRewarded, true only for
             * a completed ad, which also sends a "complete" event if an ad is found for the
             * placement. Static listeners get onAdClosed.
             */
            override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                when (callback) {
                    is RewardedCallback -> {
                        val completed = state == UnityAds.UnityAdsShowCompletionState.COMPLETED
                        callback.onRewarded(completed)
                        if (completed) {
                            adapter.findAd(unityPlacementId)?.network?.events?.enqueueEvents("complete")
                        }
                    }
                    is InterstitialCallback -> {
                        callback.onAdClosed()
                    }
                }
            }

        }
    }


    class Listener : IUnityAdsInitializationListener {
        override fun onInitializationComplete() {
            AdLogger.logInfo("UnityAds initialization completed.")
        }

        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
            AdLogger.logInfo("UnityAds initialization failed with code %s: %s".format(error, message))
        }
    }

    class BannerAdLoader(val bannerSize: BannerSize) : BannerLoaderFactory() {
        override fun load(context: Context, params: JSONObject, callback: ViewAdCallback) {

            // Banners need an Activity context. Any other context fails with "Internal error"
            // without touching UnityAds.
            if (context is Activity) {
                val unityPlacementId: String = try {
                    params.getString("placement_id")
                } catch (jsonException: JSONException) {
                    AdLogger.logError("UnityAdsAdapter: Failed to get placement_id from ad response params")
                    callback.onAdLoadFailed("Network error")
                    return
                }

                // Only BANNER and LEADERBOARD map to a UnityBannerSize; every other size is
                // reported as no fill.
                when (bannerSize) {
                    BannerSize.BANNER, BannerSize.LEADERBOARD -> {
                        val banner = BannerView(context, unityPlacementId, UnityBannerSize(bannerSize.width, bannerSize.height))
                        // The listener is attached before load() so no load callback is missed.
                        banner.listener = BannerListener(callback)
                        banner.load()
                    }
                    else -> callback.onAdLoadFailed("No Ad found to show")
                }
            } else {
                AdLogger.logDebug("UnityAdsAdapter: Banner ads require passing an Activity as Context parameter")
                callback.onAdLoadFailed("Internal error")
            }
        }

        class BannerListener(private val callback: ViewAdCallback) : BannerView.IListener {
            override fun onBannerLoaded(bannerView: BannerView?) {
                // A null view produces no callback at all.
                if (bannerView != null)
                    callback.onViewLoaded(bannerView)
            }

            override fun onBannerClick(bannerView: BannerView?) {
                callback.onAdClicked()
            }

            override fun onBannerFailedToLoad(bannerView: BannerView?, errorInfo: BannerErrorInfo?) {
                // The real reason is only logged; the caller always gets "No Ad found to show".
                val errorMessage = errorInfo?.errorMessage ?: "Unknown reason"
                AdLogger.logError("UnityAdsAdapter: Failed to load banner: %s".format(errorMessage))
                callback.onAdLoadFailed("No Ad found to show")
            }

            override fun onBannerLeftApplication(bannerView: BannerView?) {
            }
        }

    }
}
