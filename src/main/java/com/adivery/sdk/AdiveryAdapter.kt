/*
 * Connects the SDK's own ad network to the generic adapter contract. fetchAd either hands back a
 * configuration response already in hand or requests one, and start applies impression-cap rules
 * and reads the VAST URL from the network params. The create methods return loader factories that
 * all load through AdObject.loader with the SDK's adConfig, so impressionCaps must be set before
 * start and adConfig before any load, or the !! throws. A loaded object becomes one of three
 * things: a sized sandbox view, an object whose show opens AdActivity, or a native ad that reads
 * images from AdCache and reports impressions and clicks.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.FrameLayout

import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.networks.adivery.AdSandbox

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.floor

internal class AdiveryAdapter : AdAdapter("ADIVERY", "com.adivery.sdk.Adivery") {

    /**
     * Set only by start from the required vast_url param; reading it before start throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vastUrl: String

    override fun setDebugMode(enabled: Boolean) {
        AdLogger.setEnabled(enabled)
    }

    override fun fetchAd(
        context: Context,
        adivery: AdiverySdk,
        placementId: String,
        placementType: String,
        response: AdRequest.NetworkConfigResponse?,
        count: Int
    ): AsyncResult<AdRequest.NetworkConfigResponse?> {
        // A supplied response is returned unchanged, wrapped in an async result so both paths give
        // the same type; only a null response makes AdRequestManager request ads with the count.
        if (response != null) {
            return AsyncResult.supplyAsync {
                passResponse(response)
            }
        }

        return AdRequestManager.requestAd(context, adivery, placementId, placementType, count)
    }

    private fun passResponse(response: AdRequest.NetworkConfigResponse): AdRequest.NetworkConfigResponse {
        return response
    }

    /**
     * The placement id itself serves as the ad unit id; the network info is not consulted.
     */
    override fun resolveAdUnitId(placementId: String, network: AdRequest.NetworkInfo): String {
        return placementId
    }


    override fun start() {
        AdLogger.logDebug("adivery initialize called")

        val impressionCaps = adivery.impressionCaps
        // optJSONArray gives null when the key is absent or not an array, and then no cap rules
        // are set.
        val caps = params.optJSONArray("impression_caps")
        if (caps != null) {
            impressionCaps!!.setRules(caps)
        } else {
            AdLogger.logInfo("No ImpressionCap found.")
        }
        // getString throws JSONException when vast_url is missing, so start fails after any cap
        // rules have already been applied.
        vastUrl = params.getString("vast_url")
    }

    override fun createBanner(bannerSize: BannerSize): BannerLoaderFactory {
        return createBannerLoader(bannerSize)
    }

    override fun createStaticInterstitial(): InterstitialLoaderFactory {
        return object : InterstitialLoaderFactory() {
            override fun load(context: Context, params: JSONObject, callback: InterstitialCallback) {
                // show captures the loaded object and starts AdActivity with it on each call,
                // using the context given to load.
                AdObject.loader.load(params, callback, adivery.adConfig!!) {
                    callback.onAdLoaded(object : AdiveryAdBase() {
                        override fun show(onShowFailed: (() -> Unit)?) {
                            AdActivity.start(context, it)
                        }
                    })
                }
            }
        }
    }

    override fun createRewardedInterstitial(): RewardedLoaderFactory {
        return object : RewardedLoaderFactory() {
            override fun load(context: Context, params: JSONObject, callback: RewardedCallback) {
                // Same flow as the static interstitial: the loaded object is kept by show and
                // opened in AdActivity.
                AdObject.loader.load(params, callback, adivery.adConfig!!) {
                    callback.onAdLoaded(object : AdiveryAdBase() {
                        override fun show(onShowFailed: (() -> Unit)?) {
                            AdActivity.start(context, it)
                        }
                    })
                }
            }
        }
    }

    override fun createNative(): NativeLoaderFactory {
        return object : NativeLoaderFactory() {
            override fun load(context: Context, params: JSONObject, callback: NativeAdListener) {
                AdObject.loader.load(params, callback, adivery.adConfig!!) {
                    // Only a non-null loaded object is turned into a native ad and delivered.
                    it?.let { deliverNativeAd(context, it) }
                }
            }
        }
    }

    private fun createBannerLoader(bannerSize: BannerSize): BannerLoaderFactory {
        return object : BannerLoaderFactory() {
            override fun load(context: Context, params: JSONObject, callback: ViewAdCallback) {
                AdObject.loader.load(params, callback, adivery.adConfig!!) {
                    // The views are built on the UI thread; the sandbox gets the application
                    // context and the loaded object, which must be non-null here.
                    AdUtils.runOnUiThread {
                        val adWrapper = FrameLayout(context)
                        // Sizes are floored to whole pixels, so a computed 320.75 becomes 320.
                        val adWidth = floor(computeBannerWidth(bannerSize.width, context).toDouble()).toInt()
                        val adHeight = floor(computeBannerHeight(bannerSize.height, context).toDouble()).toInt()
                        adWrapper.addView(
                            AdSandbox(context.applicationContext, it!!),
                            FrameLayout.LayoutParams(adWidth, adHeight)
                        )
                        callback.onViewLoaded(adWrapper)
                    }
                }
            }
        }
    }

    private fun computeBannerHeight(height: Int, context: Context): Float {
        // SMART_BANNER's height acts as a marker: any other height is converted from dp, while the
        // smart height picks a standard height for this screen.
        return if (height != BannerSize.SMART_BANNER.height) {
            AdUtils.dpToPx(height, context)
        } else {
            getBannerHeightPx(context)
        }
    }

    private fun computeBannerWidth(width: Int, context: Context): Float {
        // A smart width fills the whole screen width in pixels; any other width is converted from
        // dp.
        return if (width != BannerSize.SMART_BANNER.width) {
            AdUtils.dpToPx(width, context)
        } else {
            getScreenWidthPx(context).toFloat()
        }
    }

    private fun getBannerHeightPx(context: Context): Float {
        return AdUtils.dpToPx(getStandardBannerHeightDp(context), context)
    }

    // 50dp on screens up to 720dp tall, 90dp otherwise
    private fun getStandardBannerHeightDp(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        // Screen height is taken in dp: 1920 px at density 3.0 is 640 dp, which is at most 720, so
        // BANNER's height is used.
        return if ((displayMetrics.heightPixels / displayMetrics.density).toInt() <= 720) {
            BannerSize.BANNER.height
        } else {
            BannerSize.LEADERBOARD.height
        }
    }

    private fun getScreenWidthPx(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    /**
     * Builds the main ad and each related ad the same way; a JSONException from any of them, such
     * as a missing headline, fails the whole load once and no ad is delivered. With no related
     * ads, null is passed on.
     */
    private fun deliverNativeAd(context: Context, adNative: AdObject<out NativeAdListener>) {
        try {
            val nativeAd = buildNativeAd(context, adNative)
            val relatedAds = adNative.relatedAds?.map { buildNativeAd(context, it) }
            nativeAd.setRelatedAds(relatedAds)
            adNative.callback.onAdLoaded(nativeAd)
        } catch (e: JSONException) {
            AdLogger.logWtf("Failed to parse ad object", e)
            adNative.callback.onAdLoadFailed("Internal error.")
        }
    }

    private fun buildNativeAd(context: Context, adNative: AdObject<out NativeAdListener>): AdiveryNativeAd {
        val ad = adNative.json

        // headline and call_to_action are required since getString throws, while description,
        // advertiser and both image URLs fall back to empty strings through optString.
        val headline = ad.getString("headline")
        val callToAction = ad.getString("call_to_action")
        val desc = ad.optString("description")
        val advertiser = ad.optString("advertiser")
        val images = adNative.assets
        val iconUrl = images.optString("icon")
        val imageUrl = images.optString("image")

        return NativeAdImpl(
            headline,
            desc,
            advertiser,
            callToAction,
            this,
            iconUrl,
            imageUrl,
            adNative,
            context
        )
    }

    /**
     * Text fields are fixed when the ad is built, but images are not kept: each getIcon or
     * getImage call reads the cached asset again.
     */
    private class NativeAdImpl(
        private val headline: String,
        private val desc: String,
        private val advertiser: String,
        private val callToAction: String,
        private val adapter: AdiveryAdapter,
        private val iconUrl: String,
        private val imageUrl: String,
        private val adNative: AdObject<out NativeAdListener>,
        private val context: Context
    ) : AdiveryNativeAd() {
        override fun getHeadline(): String {
            return headline
        }

        override fun getDescription(): String {
            return desc
        }

        override fun getAdvertiser(): String {
            return advertiser
        }

        override fun getCallToAction(): String {
            return callToAction
        }

        override fun getIcon(): Drawable? {
            return adapter.loadImageDrawable(iconUrl)
        }

        override fun getImage(): Drawable? {
            return adapter.loadImageDrawable(imageUrl)
        }

        override fun recordImpression() {
            // The impression event is queued before the publisher's callback runs.
            adNative.tracker.enqueueEvents("impression")
            adNative.callback.onAdShown()
        }

        override fun recordClick() {
            // Click order: the event is queued, the ad's action opens with the context given at
            // load, then onAdClicked fires.
            adNative.tracker.enqueueEvents("click")
            adNative.action.open(context)
            adNative.callback.onAdClicked()
        }
    }

    private fun loadImageDrawable(imagePath: String): Drawable? {
        return try {
            // Any failure, such as a missing cache entry or a stream that cannot be decoded, is
            // logged and yields null, so the ad is shown without that image. The stream is closed.
            AdCache.getStream(imagePath)?.use { BitmapDrawable.createFromStream(it, null) }
        } catch (e: Exception) {
            AdLogger.logWtf(String.format("Failed to load image asset from path %s", imagePath), e)
            null
        }
    }
}
