/*
 * Holds the SDK-wide state and is the entry point apps call. initialize checks its arguments,
 * records the app id, and creates the impression store, placement loader and ad config. It also
 * registers activity callbacks and location updates, then, on a background task, starts local
 * libraries and requests the installation config. When that config arrives, each known adapter
 * class is created by reflection and kept only if it is available and the config lists a network
 * with its key. The ad and listener methods forward to the placement loader and do nothing until
 * initialize has created it.
 */
package com.adivery.sdk

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import android.text.TextUtils
import android.view.View

import androidx.annotation.RequiresApi

import java.util.concurrent.TimeUnit

class AdiverySdk {
    private val adapters = ArrayList<AdAdapter>()
    private var loggingEnabled: Boolean = false
    var userId: String? = null
    private var lastCheckTime: Long = 0

    lateinit var application: Application

    var adConfig: AdConfig? = null
        private set

    var impressionCaps: ImpressionStore? = null
        private set

    private var adManager: PlacementLoader? = null
    private var locationReceiver: LocationUpdateReceiver? = null

    var appId: String? = null
        private set

    /**
     * A failed instantiation, an unavailable adapter or one with no matching network entry is
     * skipped without touching the list; a kept adapter also gets the current logging flag, so
     * logging set earlier still reaches it.
     */
    private fun setupAdapter(config: InstallationClient.InstallationConfig, adapterClass: Class<*>) {
        val adapter = try {
            adapterClass.newInstance() as AdAdapter
        } catch (e: Exception) {
            AdLogger.logWtf(String.format("Adapter instantiation failed for %s", adapterClass.name), e)
            return
        }

        if (!adapter.isAvailable()) return

        val network = config.networks.firstOrNull { it?.id == adapter.key } ?: return
        adapter.initialize(this, network.data, config.isGdprEnabled)
        adapter.setDebugMode(loggingEnabled)
        adapters.add(adapter)

        AdLogger.logInfo(String.format("Configured network %s", adapter.key))
    }

    /**
     * Stored so adapters configured later inherit it in setupAdapter, and applied now to the
     * logger and every adapter already in the list.
     */
    fun setLoggingEnabled(enabled: Boolean) {
        this.loggingEnabled = enabled
        AdLogger.setEnabled(enabled)
        adapters.forEach { it.setDebugMode(this.loggingEnabled) }
    }

    // activity callbacks
    val lifecycleCallbacks = ActivityLifecycleTracker()

    /**
     * Synchronized so two concurrent calls cannot both pass the appId check and set up state
     * twice.
     */
    @Synchronized
    fun initialize(application: Application?, appId: String?) {
        // Both arguments are checked before any state changes; a null application or a null or
        // empty appId throws NullPointerException.
        if (application == null) {
            throw NullPointerException("application parameter was null")
        }
        if (TextUtils.isEmpty(appId)) {
            throw NullPointerException("appId parameter was null or empty")
        }
        // Once appId is set, a repeat call does nothing unless shouldRefreshConfig allows it. The
        // check time is recorded here on the first call, and by shouldRefreshConfig on a refresh.
        if (this.appId != null && !shouldRefreshConfig()) {
            return
        }
        lastCheckTime = System.currentTimeMillis()

        val impressionStore = ImpressionStore(application)
        this.impressionCaps = impressionStore
        // The placement loader is created only on the first run; a refresh replaces impressionCaps
        // but keeps the existing loader.
        if (adManager == null) adManager = PlacementLoader(impressionStore, this)

        this.application = application
        // Registered once, however often the SDK is initialized.
        this.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        this.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        this.appId = appId
        // A fresh AdConfig replaces the previous one on every run, and the adapters read it
        // through adConfig when they load.
        this.adConfig = AdConfig()
        // API 21 and up schedule a JobScheduler job; older devices instead listen for location
        // provider changes.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleLocationJob()
        } else {
            // for devices with API lower than 21 (Android 5.0), registered on the first call only
            if (locationReceiver == null) {
                locationReceiver = LocationUpdateReceiver()
                application.registerReceiver(locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
            }
        }

        // Libraries start on a background task, the installation request follows them, and a
        // failure in the chain is logged by logInitFailure rather than thrown to the caller.
        AsyncResult.runAsync {
            // start local services
            initLibraries(application)
        }.thenRun {
            // fetch server installationResponse
            requestInstallation(application, appId, this)
        }.exceptionally {
            logInitFailure(it)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun scheduleLocationJob() {
        // Job id 1001 is cancelled and rescheduled on each run, so repeated initializes leave one
        // periodic job, run every 30 minutes when any network is available.
        val jobInfo = JobInfo.Builder(1001, ComponentName(application, LocationJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                .build()
        val scheduler = application.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.cancel(1001)
        scheduler.schedule(jobInfo)
    }

    /**
     * Returns the first configured adapter with that key, or null before any config has arrived.
     */
    fun findAdapter(key: String): AdAdapter? {
        return adapters.firstOrNull { it.key == key }
    }

    fun loadBannerAd(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        callback: ViewAdCallback,
        retryOnError: Boolean
    ) {
        // While adManager is null, this and the methods below drop the request without any
        // callback, and isAdReady gives false.
        adManager?.loadBanner(context, placementId, bannerSize, MainThreadAdCallback(callback), retryOnError)
    }

    fun loadAd(
        context: Context,
        placementId: String,
        callback: NativeAdListener,
        count: Int,
        retryOnError: Boolean,
        previousAd: View? = null
    ) {
        adManager?.loadNative(context, placementId, MainThreadAdListener(callback), previousAd, count, retryOnError)
    }

    fun showAd(placementId: String) {
        adManager?.showAd(placementId)
    }

    fun prepareInterstitialAd(context: Context, placementId: String) {
        adManager?.loadInterstitialIfAbsent(context, placementId)
    }

    fun prepareRewardedAd(context: Context, placementId: String) {
        adManager?.loadRewardedIfAbsent(context, placementId)
    }

    fun isAdReady(placementId: String): Boolean {
        return adManager?.isReady(placementId) ?: false
    }

    fun addGlobalListener(listener: AdEventListener) {
        adManager?.addListener(listener)
    }

    fun removeGlobalListener(listener: AdEventListener) {
        adManager?.removeListener(listener)
    }

    fun setPlacementListener(placementId: String, listener: AdEventListener) {
        adManager?.setPlacementListener(placementId, listener)
    }

    fun removePlacementListener(placementId: String) {
        adManager?.removePlacementListener(placementId)
    }

    /**
     * Checks and resets in one step: true only when more than an hour has passed since
     * lastCheckTime, and then lastCheckTime moves to now. With a check at minute 0, a call at
     * minute 59 gives false and one at minute 61 gives true.
     */
    fun shouldRefreshConfig(): Boolean {
        val now = System.currentTimeMillis()

        if (now - lastCheckTime > TimeUnit.HOURS.toMillis(1L)) {
            lastCheckTime = now
            return true
        }

        return false
    }

    companion object {
        /**
         * Starts the cache, the cookie store and the advertising id lookup with the application.
         */
        fun initLibraries(application: Application) {
            AdCache.initCache(application)
            CookieManager.init(application)
            AdvertisingIdHelper.fetchGid(application)
        }

        fun requestInstallation(application: Application, appId: String?, instance: AdiverySdk) {
            InstallationClient.setListener(object : InstallationClient.InstallationListener {
                override fun onConfigReceived(config: InstallationClient.InstallationConfig?) {
                    config!!
                    // The config's debug flag can switch logging on but never off.
                    if (config.isDebug) {
                        instance.setLoggingEnabled(true)
                    }

                    // setup remote adapters
                    instance.setupAdapter(config, AdiveryAdapter::class.java)
                    instance.setupAdapter(config, MintegralAdapter::class.java)
                    instance.setupAdapter(config, UnityAdsNetwork::class.java)
                    instance.setupAdapter(config, ChartboostAdapter::class.java)
                    instance.setupAdapter(config, IronSourceNetwork::class.java)
                }
            })
            InstallationClient(application, appId!!).fetchInstallation()
        }

        // handle exceptions on initializing libraries
        fun logInitFailure(e: Throwable): Void? {
            // Logs the failure with its message and returns null as the handler's result.
            AdLogger.logError(String.format("SDK initialization failed: %s", e.message), e)
            return null
        }
    }
}
