package com.adivery.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Below API 21, where LocationJobService cannot be scheduled: reports the location when the
 * location providers change.
 */
class LocationUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val pending = goAsync()
        Thread {
            LocationJobService.reportLocation(context.applicationContext)
            pending.finish()
        }.start()
    }
}
