package com.adivery.sdk

import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * One ad of the ADIVERY network. json is the ad's content: its texts, "assets" (URLs by name),
 * "events" (tracking URLs by event name), "landing_url" and "intent_packages".
 */
class AdObject<T : AdCallback>(val json: JSONObject, val callback: T) {
    val assets: JSONObject = json.optJSONObject("assets") ?: JSONObject()
    val tracker = EventBuffer(json.optJSONObject("events"))
    internal val action = UrlIntentLauncher(json)
    var relatedAds: List<AdObject<T>>? = null

    class Loader {
        /**
         * Reads the network entry's "ads" (the ad first, then its related ads), caches all their
         * assets and hands the ad on, on a background thread; fails the callback otherwise.
         */
        fun <T : AdCallback> load(params: JSONObject, callback: T, config: AdConfig, onLoaded: (AdObject<T>) -> Unit) {
            executor.execute {
                val ad = try {
                    val ads = params.getJSONArray("ads")
                    AdObject(ads.getJSONObject(0), callback).apply {
                        relatedAds = (1 until ads.length()).map { AdObject(ads.getJSONObject(it), callback) }
                    }
                } catch (e: JSONException) {
                    AdLogger.logDebug("Invalid ad object", e)
                    callback.onAdLoadFailed("No Ad found to show")
                    return@execute
                }
                val cached = (listOf(ad) + ad.relatedAds!!).all { cacheAssets(it.assets) }
                if (cached) onLoaded(ad) else callback.onAdLoadFailed("Failed to load ad assets")
            }
        }

        private fun cacheAssets(assets: JSONObject): Boolean {
            return assets.keys().asSequence().map { assets.optString(it) }.filter { it.isNotEmpty() }.all {
                AdCache.downloadTask(it)?.run()
                AdCache.contains(it)
            }
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()
        val loader = Loader()
    }
}
