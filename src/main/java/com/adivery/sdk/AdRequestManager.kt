/*
 * Fetches an ad configuration in two stages that run on one shared throttled executor. The
 * installation request runs first, and the ad fetch is chained to run after it. The outcome of
 * each ad fetch updates a shared retry counter under a lock: it resets on success and grows on
 * failure.
 */
package com.adivery.sdk

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min

object AdRequestManager {

    /**
     * Count of consecutive failed ad fetches. It is reset to 0 on success and capped at 8, so
     * after ten failures in a row it holds 8.
     */
    internal var retryCount = 0
    internal val taskQueue = LinkedBlockingQueue<Runnable>()
    /**
     * Runs both the installation stage and the chained ad fetch of requestAd.
     */
    private val executor = ThrottledExecutor()
    internal val lock: ReentrantLock = ReentrantLock()

    private fun runInstallation(context: Context, appId: String) {
        InstallationClient(context, appId).fetchInstallation()
    }

    private fun installationFuture(context: Context, appId: String, adivery: AdiverySdk): AsyncResult<Void?> {
        return AsyncResult.runAsync({ runInstallation(context, appId) }, executor)
    }

    fun requestAd(context: Context,
                  adivery: AdiverySdk,
                  placementId: String,
                  placementType: String,
                  count: Int): AsyncResult<AdRequest.NetworkConfigResponse?> {

        // A null appId is passed on as an empty string. The ad fetch only runs as the continuation
        // of the installation stage.
        return installationFuture(context, adivery.appId ?: "", adivery).thenApplyAsync(
                { _ -> onInstallationComplete(context, placementType, placementId, adivery, count) }, executor)
    }

    private fun resetRetryCount() {
        synchronized(lock) {
            retryCount = 0
        }
    }

    private fun incrementRetryCount() {
        synchronized(lock) {
            // min stops the counter from growing past 8.
            retryCount = min(8, retryCount + 1)
        }
    }

    private fun onInstallationComplete(context: Context,
                                       placementType: String,
                                       placementId: String,
                                       adivery: AdiverySdk,
                                       count: Int): AdRequest.NetworkConfigResponse? {
        try {
            val response = AdRequest(context,
                    placementType, placementId, adivery.userId, count).fetch()
            resetRetryCount()
            return response
        } catch (ex: Exception) {
            incrementRetryCount()
            // The exception is rethrown after counting, so it still reaches the caller of this
            // method.
            throw ex
        }
    }
}
