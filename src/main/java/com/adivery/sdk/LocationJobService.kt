package com.adivery.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Process
import org.json.JSONObject

/**
 * The periodic job that reports the device's last known location, when the app may read it.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LocationJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        Thread {
            reportLocation(applicationContext)
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        /**
         * Sends the newest last known location of the enabled providers. Without a location
         * permission or a location, nothing is sent. Blocks, so it runs off the main thread.
         */
        @SuppressLint("MissingPermission")
        fun reportLocation(context: Context) {
            val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
                context.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
            }
            if (!permitted) return
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location: Location = manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time } ?: return
            // The job may run in a new process: the cookies must be loaded before the request.
            CookieManager.init(context)
            val body = JSONObject()
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("accuracy", location.accuracy.toDouble())
                .put("time", location.time)
                .put("provider", location.provider)
            try {
                JsonPostRequest(ApiEndpoints.getLocationUrl(), body).get()
            } catch (e: RuntimeException) {
                AdLogger.logDebug("Location report failed", e)
            }
        }
    }
}
