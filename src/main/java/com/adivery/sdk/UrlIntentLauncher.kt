/*
 * Builds, from ad config, a launcher for the landing URL. The required landing_url and an optional
 * intent_packages list are read once at construction, which throws if landing_url is absent, and
 * open restricts the system chooser to activities from those packages. Every failure path,
 * including no installed match, falls back to AdUtils.openUrl.
 */
package com.adivery.sdk

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.Locale
import org.json.JSONObject

internal class UrlIntentLauncher(config: JSONObject) {

    private val landingUrl: String = config.getString("landing_url")
    private val whitelistedPackages = mutableListOf<String>()

    init {
        // A missing array leaves the list empty, which makes open always take the plain fallback.
        config.optJSONArray("intent_packages")?.let { array ->
            for (i in 0 until array.length()) {
                val packageName = array.getString(i)
                whitelistedPackages += packageName
            }
        }
    }

    /**
     * Opens the landing URL through a chooser that only offers the whitelisted packages.
     * Falls back to [AdUtils.openUrl] when no package is whitelisted, on Android versions
     * below N (the chooser exclusion API is needed), or when launching the chooser fails.
     *
     * @param context A valid [Context]
     */
    fun open(context: Context) {
        if (whitelistedPackages.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            AdUtils.openUrl(context, landingUrl)
            return
        }

        try {
            val inboundIntent = Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl))
            inboundIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val whitelistedApps = mutableListOf<ComponentName>()
            val filteredApps = mutableListOf<ComponentName>()
            // The chooser wraps the same view intent; exclusions are added to it after the
            // resolver scan below.
            val chooserIntent = Intent.createChooser(inboundIntent, null)
            chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            context.packageManager.queryIntentActivities(inboundIntent, 0).forEach { resInfo ->
                val componentName =
                    ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name)
                // Only the installed package name is lowercased, so config entries must already be
                // lowercase to match.
                if (whitelistedPackages.contains(resInfo.activityInfo.packageName.lowercase(Locale.getDefault()))) {
                    whitelistedApps += componentName

                } else {
                    filteredApps += componentName
                }
            }

            if (whitelistedApps.isEmpty()) {
                // Thrown so the catch below takes the fallback path when no installed handler is
                // whitelisted.
                throw (ActivityNotFoundException("Whitelisted packages didn't match installed packages"))
            }

            // Every non-whitelisted handler is excluded, leaving only whitelisted ones in the
            // chooser.
            chooserIntent.putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                filteredApps.toTypedArray()
            )
            context.startActivity(chooserIntent)

        } catch (e: Exception) {
            AdUtils.openUrl(context, landingUrl)
        }
    }
}
