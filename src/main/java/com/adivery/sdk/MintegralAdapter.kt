/*
 * Connects the MBridge SDK to the mediation layer for rewarded ads. start reads app credentials
 * and a proxy flag from params and initialises the SDK on the UI thread. fetchAd completes with a
 * null response, so no config is fetched through this adapter. The rewarded factory builds an
 * MBRewardVideoHandler per load, turns its listener events into RewardedCallback calls and hands
 * the caller a MintegralAd that shows through that same handler.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.mediation.MBridgeURL
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener
import org.json.JSONObject

internal class MintegralAdapter : AdAdapter("MINTEGRAL", "com.mbridge.msdk.MBridgeSDK") {

    /**
     * Init success or failure is only logged; no caller is told whether the SDK started.
     */
    private fun initSdk(sdk: com.mbridge.msdk.system.a, map: MutableMap<String, String?>, adapter: MintegralAdapter) {
        sdk.init(map, adapter.adivery.application, object : SDKInitStatusListener {
            override fun onInitSuccess() {
                AdLogger.logDebug("Mintegral init SUCCESS")
            }

            override fun onInitFail(message: String?) {
                AdLogger.logDebug("Mintegral init failed: $message")
            }
        })
    }

    override fun fetchAd(context: Context, adivery: AdiverySdk, placementId: String, placementType: String, response: AdRequest.NetworkConfigResponse?, count: Int): AsyncResult<AdRequest.NetworkConfigResponse?> {
        // Runs noResponse asynchronously, so the result always completes with null.
        return AsyncResult.supplyAsync { noResponse() }
    }

    override fun resolveAdUnitId(placementId: String, network: AdRequest.NetworkInfo): String {
        // getString throws JSONException if the network JSON has no unit_id.
        return network.json.getString("unit_id")
    }

    override fun createRewardedInterstitial(): RewardedLoaderFactory {
        try {
            // Only the exact string "true" turns the proxy on; a missing "local" key throws and is
            // swallowed, which leaves the flag unchanged.
            MBridgeURL.useProxy = params.getString("local").equals("true")
        } catch (t: Throwable) {
        }
        return object : RewardedLoaderFactory() {
            override fun load(context: Context, params: JSONObject, callback: RewardedCallback) {
                val placement = params.optString("placement_id", "")
                val unitId = params.optString("unit_id")
                // If either id is missing or empty the load returns without calling any callback
                // method.
                if (placement.isEmpty() || unitId.isEmpty()) return
                val handler = MBRewardVideoHandler(adivery.application, placement, unitId)
                // Set by show() so that a later onShowFail can run the failure listener from the
                // most recent show call.
                var showFailListener: (() -> Unit)? = null
                handler.apply {
                    setRewardVideoListener(object : RewardVideoListener {
                        override fun onVideoLoadSuccess(p0: MBridgeIds?) {
                            AdLogger.logDebug("Mbridge ad ready to show")
                            callback.onAdLoaded(object : MintegralAd() {
                                // canShow is true unconditionally; readiness is only signalled by
                                // onVideoLoadSuccess calling onAdLoaded.
                                override fun canShow(): Boolean {
                                    return true
                                }

                                override fun show(failListener: (() -> Unit)?) {
                                    showFailListener = failListener
                                    handler.show()
                                }
                            })
                        }

                        override fun onLoadSuccess(p0: MBridgeIds?) {
                            AdLogger.logDebug("mbrdige load success")
                        }

                        override fun onVideoLoadFail(p0: MBridgeIds?, message: String?) {
                            AdLogger.logDebug("load failed: $message")
                            callback.onAdLoadFailed(message ?: "MBridge: no fill")
                        }

                        override fun onAdShow(p0: MBridgeIds?) {
                            callback.onAdShown()
                        }

                        override fun onAdClose(p0: MBridgeIds?, rewardInfo: RewardInfo?) {
                            // A null rewardInfo counts as not rewarded, and a "complete" event is
                            // queued only for a complete view, on the ad found by unitId, if one
                            // exists.
                            callback.onRewarded(rewardInfo?.isCompleteView ?: false)
                            if (rewardInfo != null && rewardInfo.isCompleteView) {
                                findAd(unitId)?.network?.events?.enqueueEvents("complete")
                            }
                        }

                        override fun onShowFail(p0: MBridgeIds?, errorMsg: String?) {
                            // The show failure listener runs before onAdShowFailed reaches the
                            // callback.
                            showFailListener?.invoke()
                            callback.onAdShowFailed(errorMsg ?: "MBridge: Unknown Error")
                        }

                        override fun onVideoAdClicked(p0: MBridgeIds?) {
                            callback.onAdClicked()
                        }

                        override fun onEndcardShow(p0: MBridgeIds?) {
                        }

                        override fun onVideoComplete(p0: MBridgeIds?) {
                        }
                    })

                    load()
                }
            }
        }
    }

    override fun setDebugMode(loggingEnabled: Boolean) {
    }

    // A Mintegral ad, kept by this adapter's streams.
    abstract class MintegralAd : LoadedAd() {
        override val type: String
            get() = "MINTEGRAL"
    }

    override fun start() {
        try {
            MBridgeURL.useProxy = params.getString("local").equals("true")
        } catch (t: Throwable) {
        }
        // Unlike the proxy flag, a missing app_id or app_key is not caught, so start throws
        // JSONException.
        val appId = params.getString("app_id")
        val appKey = params.getString("app_key")
        val sdk: com.mbridge.msdk.system.a = MBridgeSDKFactory.getMBridgeSDK()
        val map = sdk.getMBConfigurationMap(appId, appKey)
        // The configuration map is built on the calling thread; only the init call is posted to
        // the UI thread.
        AdUtils.runOnUiThread(Runnable {
            initSdk(sdk, map, this)
        })
    }

    companion object {
        fun noResponse(): AdRequest.NetworkConfigResponse? = null
    }
}
