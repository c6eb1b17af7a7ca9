package com.adivery.sdk

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The tracking URLs of an ad or network, by event name. Each URL of an event is requested once
 * per enqueueEvents call, in order, on a background thread.
 */
class EventBuffer(private val events: JSONObject?) {

    fun enqueueEvents(name: String) {
        val urls = events?.optJSONArray(name) ?: return
        for (i in 0 until urls.length()) {
            val url = urls.optString(i)
            if (url.isNotEmpty()) executor.execute { send(url) }
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()

        private fun send(url: String) {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                AdLogger.logDebug("event $url: ${connection.responseCode}")
            } catch (e: Exception) {
                AdLogger.logDebug("event $url failed", e)
            } finally {
                connection?.disconnect()
            }
        }
    }
}
