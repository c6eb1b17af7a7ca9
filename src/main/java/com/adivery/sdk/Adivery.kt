package com.adivery.sdk

import android.app.Application
import android.content.Context

/**
 * The library's entry point for apps. Until configure has run, ad calls do nothing and isLoaded
 * is false.
 */
object Adivery {
    private val sdk = AdiverySdk()

    @JvmStatic
    fun configure(application: Application, appId: String) = sdk.initialize(application, appId)

    @JvmStatic
    fun prepareInterstitialAd(context: Context, placementId: String) = sdk.prepareInterstitialAd(context, placementId)

    @JvmStatic
    fun prepareRewardedAd(context: Context, placementId: String) = sdk.prepareRewardedAd(context, placementId)

    @JvmStatic
    fun showAd(placementId: String) = sdk.showAd(placementId)

    @JvmStatic
    fun isLoaded(placementId: String) = sdk.isAdReady(placementId)

    @JvmStatic
    fun addGlobalListener(listener: AdEventListener) = sdk.addGlobalListener(listener)

    @JvmStatic
    fun removeGlobalListener(listener: AdEventListener) = sdk.removeGlobalListener(listener)

    @JvmStatic
    fun addPlacementListener(placementId: String, listener: AdEventListener) = sdk.setPlacementListener(placementId, listener)

    @JvmStatic
    fun removePlacementListener(placementId: String) = sdk.removePlacementListener(placementId)

    // Sent as user_id with every ad request.
    @JvmStatic
    fun setUserId(userId: String?) {
        sdk.userId = userId
    }

    @JvmStatic
    fun setLoggingEnabled(enabled: Boolean) = sdk.setLoggingEnabled(enabled)

    @JvmStatic
    fun loadBannerAd(context: Context, placementId: String, bannerSize: BannerSize, callback: ViewAdCallback, retryOnError: Boolean) =
        sdk.loadBannerAd(context, placementId, bannerSize, callback, retryOnError)

    @JvmStatic
    @JvmOverloads
    fun requestNativeAd(context: Context, placementId: String, listener: NativeAdListener, count: Int = 1, retryOnError: Boolean = true) =
        sdk.loadAd(context, placementId, listener, count, retryOnError)

    // A NativeAdContainer's load: the container is handed on as the previous ad, bound to the loader.
    internal fun loadNativeAd(container: NativeAdContainer, placementId: String, listener: NativeAdListener) =
        sdk.loadAd(container.context, placementId, listener, 1, true, container)
}
