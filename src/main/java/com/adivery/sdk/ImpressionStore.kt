package com.adivery.sdk

import android.content.Context
import org.json.JSONArray

/**
 * Impression caps: each rule {"placement_id", "count", "period"} allows a placement `count`
 * impressions in any `period` seconds. Rules and impressions are kept in shared preferences, so
 * caps hold across restarts.
 */
class ImpressionStore(context: Context) {
    private val prefs = context.getSharedPreferences("AdiveryImpressionCaps", Context.MODE_PRIVATE)

    fun setRules(rules: JSONArray) {
        prefs.edit().putString("rules", rules.toString()).apply()
    }

    @Synchronized
    fun canShow(placementId: String): Boolean {
        val rules = JSONArray(prefs.getString("rules", "[]"))
        val now = System.currentTimeMillis()
        for (i in 0 until rules.length()) {
            val rule = rules.getJSONObject(i)
            if (rule.optString("placement_id") != placementId) continue
            val since = now - rule.optLong("period") * 1000
            if (impressions(placementId).count { it > since } >= rule.optInt("count")) return false
        }
        return true
    }

    @Synchronized
    fun recordImpression(placementId: String) {
        val times = impressions(placementId) + System.currentTimeMillis()
        prefs.edit().putString("impressions_$placementId", times.joinToString(",")).apply()
    }

    private fun impressions(placementId: String): List<Long> {
        return prefs.getString("impressions_$placementId", "")!!.split(",").mapNotNull { it.toLongOrNull() }
    }
}
