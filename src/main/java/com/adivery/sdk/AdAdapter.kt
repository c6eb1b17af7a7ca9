/*
 * Base class for one ad network's adapter, which keeps at most one fetch entry per placement in
 * the `ads` list. `initialize` stores the SDK, params and GDPR flag and then calls `start()`; it
 * must run before any load, because `FetchTask` reads `adapter.adivery`. `createStream` registers
 * an `AdEntry` with a new `FetchTask` and starts fetching. The task's load step calls `fetchAd`,
 * builds a loader from the factory with the matching network config, and posts the load through
 * `AdUtils.post`. Load success enqueues "fill"; failure enqueues "no_fill", reports the error and
 * calls `retryLater()`.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import com.adivery.sdk.AdRequest.NetworkConfigResponse
import com.adivery.sdk.AdRequest.NetworkInfo
import com.adivery.sdk.NetworkAdLoader.LoaderCallbacks
import kotlin.reflect.KMutableProperty0
import org.json.JSONObject

abstract class AdAdapter(
    val key: String,
    val className: String
) {
    /**
     * Entries are added only by `createStream` and removed only by `removeAd`; the duplicate check
     * in `createStream` keeps one entry per placement.
     */
    private val ads: ArrayList<AdEntry<LoadedAd>> = arrayListOf()
    var gdpr = false
        private set
    lateinit var application: Application
        private set
    lateinit var params: JSONObject
        private set
    lateinit var adivery: AdiverySdk

    /**
     * Reports whether the class named by `className` can be loaded. Only `ClassNotFoundException`
     * becomes false; other errors from `Class.forName` propagate.
     */
    open fun isAvailable(): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Fields are assigned before `start()` so that subclass start logic can read `adivery`,
     * `params`, `application` and `gdpr`.
     */
    fun initialize(
        adivery: AdiverySdk,
        params: JSONObject,
        gdpr: Boolean
    ) {
        this.adivery = adivery
        this.params = params
        this.application = adivery.application
        this.gdpr = gdpr
        start()
    }

    abstract fun setDebugMode(enabled: Boolean)

    /**
     * Only the first entry whose `placementId` matches is deactivated and then removed; an unknown
     * id does nothing.
     */
    fun removeAd(placementId: String) {
        val ad = ads.firstOrNull { it.placementId == placementId }
        if (ad != null) {
            ad.fetcher.deactivate()
            ads.remove(ad)
        }
    }

    // Matches the ad unit id first, then falls back to the placement id.
    fun findAd(placementId: String): AdEntry<LoadedAd>? {
        // Example: with entries {placementId "p1", adUnitId "u1"} and {placementId "u1"},
        // findAd("u1") returns the first entry, because the ad unit id is checked first.
        return ads.firstOrNull { it.adUnitId == placementId }
            ?: ads.firstOrNull { it.placementId == placementId }
    }

    abstract fun resolveAdUnitId(placementId: String, network: NetworkInfo): String

    abstract fun fetchAd(
        context: Context,
        sdk: AdiverySdk,
        placementId: String,
        type: String,
        responseCache: NetworkConfigResponse?,
        count: Int
    ): AsyncResult<NetworkConfigResponse?>

    abstract fun start()

    fun <T : AdCallback> createStream(
        context: Context,
        placementId: String,
        placementType: String,
        network: NetworkInfo,
        response: NetworkConfigResponse,
        callback: T,
        unifiedCreator: () -> AdLoaderFactory<T>?,
        consumer: (Context?, (() -> Unit)?) -> Unit,
        count: Int = 1,
        retryOnError: Boolean = true
    ) {
        var responseCache = response

        // Because `findAd` also matches ad unit ids, an id equal to an existing entry's `adUnitId`
        // is treated as a duplicate too; the call returns silently with no callback.
        if (findAd(placementId) != null) {
            return
        }

        val fetchTask = FetchTask(
            retryOnError, this, callback,
            context, placementId, placementType,
            responseCache, count, unifiedCreator,
            network, consumer
        )

        // The entry is registered before `fetch()` starts, so a repeat call for the same placement
        // during the fetch hits the guard above.
        ads.add(
            AdEntry(
                placementId = placementId,
                adUnitId = resolveAdUnitId(placementId, network),
                network = network,
                fetcher = fetchTask
            )
        )

        fetchTask.fetch()
    }

    class FetchTask<T : AdCallback>(
        retryOnError: Boolean,
        private val adapter: AdAdapter,
        private val callback: T,
        val context: Context,
        val placementId: String,
        val placementType: String,
        var responseCache: NetworkConfigResponse?,
        val count: Int,
        val unifiedCreator: () -> AdLoaderFactory<T>?,
        val network: NetworkInfo,
        val consumer: (ctx: Context?, fail: (() -> Unit)?) -> Unit
    ) : RetryingFetcher<LoadedAd, Context>(retryOnError) {
        // Only keeps ads that were loaded by this adapter.
        private val listener: (ad: LoadedAd) -> Unit = {
            if (adapter.key == it.type) {
                storeResult(it)
            }
        }

        override fun showAd(context: Context?, fail: (() -> Unit)?) {
            // The consumer runs before load(), and the fail callback goes to the consumer.
            consumer(context, fail)
            load()
        }

        override fun reportError(reason: String) = callback.onAdShowFailed(reason)

        /**
         * The fetch step is a no-op run asynchronously; the network request happens in
         * `createLoadTask`.
         */
        override fun createFetchTask(): AsyncResult<*>? {
            return AsyncResult.runAsync(
                ::doNothing
            )
        }

        override fun createLoadTask(): AsyncResult<Unit> {
            // The listener is attached before `fetchAd`, so ads reported through this callback
            // during the load reach `storeResult` if their type equals the adapter key.
            callback.addOnAdLoadListener(listener)
            return adapter.fetchAd(
                context, adapter.adivery,
                placementId, placementType, responseCache, count
            ).thenAccept {
                // `::responseCache` is passed as a property reference so that `createLoader` can
                // clear this task's cache.
                createLoader(
                    ::responseCache,
                    unifiedCreator,
                    context,
                    network,
                    callback,
                    adapter,
                    this,
                    it
                )
            }
        }

        override fun isReady(): Boolean {
            // Ready only when a result has been stored and that result reports `canShow()`.
            return result != null && result!!.canShow()
        }

        companion object {
            private fun doNothing() {
            }

            private fun <T : AdCallback> createLoader(
                responseCache: KMutableProperty0<NetworkConfigResponse?>,
                unifiedCreator: () -> AdLoaderFactory<T>?,
                context: Context,
                network: NetworkInfo,
                callback: T,
                adapter: AdAdapter,
                fetchTask: RetryingFetcher<*, *>,
                response: NetworkConfigResponse?
            ) {
                // The cache is cleared once a response arrives, so a later load, such as a retry,
                // passes null to `fetchAd`.
                responseCache.set(null)
                // Prefer the network config from the fetched response over the cached one.
                val loader = unifiedCreator()
                    ?.createLoader(
                        context,
                        response?.networks?.firstOrNull {
                            // Example: if `network.id` is "a" and the response lists [null, {id
                            // "a"}], that entry's json is used. If there is no match or no
                            // response, `network.json` is used.
                            it != null && it.id == network.id
                        }?.json ?: network.json, callback
                    )
                // The loader is created on the thread that completed `fetchAd`, but `load` itself
                // is run through `AdUtils.post`.
                AdUtils.post {
                    loadWith(loader, network, callback, adapter, fetchTask)
                }
            }

            private fun <T : AdCallback> loadWith(
                unified: NetworkAdLoader?,
                network: NetworkInfo,
                callback: T,
                adapter: AdAdapter,
                fetchTask: RetryingFetcher<*, *>
            ) {
                // With a null loader, nothing is loaded, no event is queued and no retry is
                // scheduled.
                if (unified != null) {
                    unified.load(object : LoaderCallbacks {
                        override fun onSuccess() {
                            network.events.enqueueEvents("fill")
                        }

                        override fun onFailure(reason: String) {
                            // Example: for key "k" and reason "timeout", the callback receives "k
                            // load failed: timeout", and then a retry is requested.
                            network.events.enqueueEvents("no_fill")
                            callback.onAdLoadFailed(adapter.key + " load failed: $reason")
                            fetchTask.retryLater()
                        }
                    })
                }
            }
        }
    }

    /**
     * Each `create*` method throws by default instead of returning null; adapters override only
     * the formats they support.
     */
    open fun createBanner(bannerSize: BannerSize): BannerLoaderFactory? {
        throw UnsupportedAdException("$key adapter does not support banner") }

    open fun createStaticInterstitial(): InterstitialLoaderFactory? {
        throw UnsupportedAdException("$key adapter does not support static interstitial") }

    open fun createRewardedInterstitial(): RewardedLoaderFactory? {
        throw UnsupportedAdException("$key adapter does not support rewarded interstitial") }

    open fun createNative(): NativeLoaderFactory? {
        throw UnsupportedAdException("$key adapter does not support native") }

    companion object
}
