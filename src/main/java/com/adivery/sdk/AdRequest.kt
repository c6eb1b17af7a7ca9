/*
 * Builds an ad request body from placement, screen orientation, count and an optional user id,
 * posts it through JsonPostRequest, and parses the reply into per-network entries plus a top-level
 * event buffer. A JSONException raised inside fetch is rethrown as InternalException. Each
 * NetworkInfo takes id and events out of its network object, so json keeps only the remaining
 * keys.
 */
package com.adivery.sdk

import android.content.Context
import android.content.res.Configuration
import org.json.JSONException
import org.json.JSONObject

class AdRequest(context: Context,
                         private val placementType: String,
                         private val placementId: String,
                         private val userId: String?,
                         private val count: Int) {
    /**
     * Captured once at construction, so a later rotation does not change it.
     */
    private val screenOrientation: String = getScreenOrientation(context)

    fun fetch(): NetworkConfigResponse {
        try {
            val endpoint = ApiEndpoints.getAdRequestUrl()
            val body = JsonPostRequest(endpoint, buildRequestParams()).get()
            return NetworkConfigResponse(body)
        } catch (e: JSONException) {
            throw InternalException("Internal error", e)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getScreenOrientation(context: Context): String {
        val configuration = context.resources.configuration
        return if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "LANDSCAPE" else "PORTRAIT"
    }

    @Throws(JSONException::class)
    fun buildRequestParams(): JSONObject {
        val params = JSONObject()
        params.put("placement_id", placementId)
        params.put("placement_type", placementType)
        params.put("screen_orientation", screenOrientation)
        params.put("count", count)
        // A null or empty user id leaves the user_id key out entirely.
        if (!userId.isNullOrEmpty()) {
            params.put("user_id", userId)
        }
        return params
    }

    class NetworkInfo(network: JSONObject) {
        val id: String = network.getString("id")

        /**
         * Initializers and init blocks run in declaration order, so id and events are read before
         * their keys are removed, and json is the same trimmed object the caller passed in.
         */
        init {
            network.remove("id")
        }

        val events: EventBuffer = EventBuffer(network.optJSONObject("events"))

        init {
            network.remove("events")
        }

        val json: JSONObject = network
    }

    class NetworkConfigResponse(data: JSONObject) {
        /**
         * A missing networks array throws JSONException, which fetch turns into InternalException.
         */
        val networks = with(data.getJSONArray("networks")) {
            Array(length()) { NetworkInfo(getJSONObject(it)) }
        }

        val events = EventBuffer(data.optJSONObject("events"))
    }
}
