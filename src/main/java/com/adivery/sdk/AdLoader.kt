/*
 * Runs an ad request for one placement and turns the returned network list into a race among
 * mediation adapters. startRace builds a RaceAdLoader and calls fetch. Its fetch task stores the
 * server response in the shared response field, and its load task reads that field to pick and
 * load the adapters. hasAd and showAd then check each picked adapter's fetcher for the placement
 * and show through the first ready one. startRace must run before hasAd or showAd, since both read
 * lateinit properties.
 */
package com.adivery.sdk

import android.content.Context

abstract class AdLoader<T : AdCallback, S>(val adivery: AdiverySdk) {

    private val networks: ArrayList<AdAdapter> = ArrayList()
    lateinit var objectStream: RetryingFetcher<ArrayList<AdAdapter>, Context>
    lateinit var callback: T
    /**
     * Written by the fetch task and read by prepareRace; it stays null until a request completes.
     */
    var response: AdRequest.NetworkConfigResponse? = null


    fun hasAd(): Boolean {
        return objectStream.isReady()
    }

    open fun showAd(context: Context?) {
        if (objectStream.isReady()) {
            objectStream.showAd(context)
        } else {
            callback.onAdLoadFailed("No Ad Available at the moment")
        }
    }

    /**
     * Called once for each network that has a registered adapter, in the order the response lists
     * them.
     */
    abstract fun loadNetwork(
        context: Context,
        placementId: String,
        info: AdRequest.NetworkInfo,
        adapter: AdAdapter,
        response: AdRequest.NetworkConfigResponse,
        callback: T
    )

    fun startRace(
        context: Context,
        placementId: String,
        placementType: String,
        callback: T,
        count: Int = 1,
        retryOnError: Boolean = true
    ) {
        this.callback = callback
        // Each call replaces the stream, so hasAd and showAd only consult the most recent race.
        this.objectStream = RaceAdLoader(
            retryOnError,
            context,
            placementId,
            placementType,
            count,
            callback
        )
        this.objectStream.fetch()
    }

    internal inner class RaceAdLoader constructor(
        retryOnError: Boolean,
        private val context: Context,
        private val placementId: String,
        private val placementType: String,
        private val count: Int,
        private val callback: T,
    ) : RetryingFetcher<ArrayList<AdAdapter>, Context>(retryOnError) {
        override fun createFetchTask(): AsyncResult<Unit> {
            return AdRequestManager.requestAd(
                context,
                adivery,
                placementId,
                placementType,
                count
            ).thenAccept { result ->
                response = result
            }
        }


        override fun createLoadTask(): AsyncResult<Void?> {
            return AsyncResult.supplyAsync {
                prepareRace()
                null
            }
        }

        /**
         * Example: networks A, B and X, with no adapter found for X, give result [A, B] and two
         * loadNetwork calls. A null or empty list reports failure and stores nothing.
         */
        private fun prepareRace() {
            val result = ArrayList<AdAdapter>()
            if (response?.networks.isNullOrEmpty()) {
                callback.onAdLoadFailed("No Ad found to show")
                return
            }
            if (response?.networks?.isNotEmpty() == true)
                for (info in response!!.networks) {
                    val adapter = adivery.findAdapter(info.id)
                    if (adapter != null) {
                        result.add(adapter)
                        loadNetwork(context, placementId, info, adapter, response!!, callback)
                    }
                }
            storeResult(result)
        }

        override fun isReady(): Boolean {
            // Returns false until prepareRace has stored its list, and true as soon as any
            // adapter's ad for this placement is ready.
            for (adapter in result ?: return false) {
                val ad = adapter.findAd(placementId)
                if (ad?.fetcher?.isReady() == true) {
                    return true
                }
            }
            return false
        }


        override fun showAd(context: Context?, showFailed: (() -> Unit)?) {
            for (adapter in result ?: return) {
                val ad = adapter.findAd(placementId)
                if (ad?.fetcher?.isReady() == true) {
                    // If this show fails, only one other ready adapter is tried, and that second
                    // show gets no fallback of its own.
                    adapter.findAd(placementId)?.fetcher?.showAd(context) {
                        // Showing failed: fall back to another adapter that has an ad ready
                        val nextAdapter = result?.filter { it.key != adapter.key }
                            ?.map { it.findAd(placementId)?.fetcher }
                            ?.firstOrNull { it != null && it.isReady() }
                        nextAdapter?.showAd(context)
                    }
                    return
                }
            }
        }

        override fun reportError(reason: String) {
            callback.onAdLoadFailed(reason)
        }
    }
}
