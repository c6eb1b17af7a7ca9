/*
 * Converts an HttpCookie to and from a JSON string so a cookie can be kept as text. serialize
 * writes each attribute under a fixed snake_case key, and deserialize reads the keys back,
 * requiring only name and value and setting the other attributes only when their key is present.
 * Both methods log at debug level and return null when the JSON layer throws, instead of passing
 * the exception on.
 */
package com.adivery.sdk

import java.net.HttpCookie
import org.json.JSONException
import org.json.JSONObject

internal object CookieSerializer {

    fun serialize(cookie: HttpCookie): String? {
        try {
            return JSONObject().apply {
                put("name", cookie.name)
                put("value", cookie.value)
                // With org.json, putting a null value removes the key, so null attributes such as
                // comment or domain are left out of the string; this is why deserialize checks
                // has() for every optional key.
                put("comment", cookie.comment)
                put("comment_url", cookie.commentURL)
                put("domain", cookie.domain)
                put("max_age", cookie.maxAge)
                put("path", cookie.path)
                put("portlist", cookie.portlist)
                put("version", cookie.version)
                put("secure", cookie.secure)
                put("discard", cookie.discard)
            }.toString()
        } catch (e: JSONException) {
            AdLogger.logDebug("Cookie serialization error", e)
            return null
        }
    }

    fun deserialize(serializedCookie: String?): HttpCookie? {
        try {
            val json = JSONObject(serializedCookie)
            // name and value are required: getString throws JSONException when either is missing,
            // and the method then returns null.
            val httpCookie = HttpCookie(json.getString("name"), json.getString("value"))
            if (json.has("comment")) {
                httpCookie.comment = json.getString("comment")
            }
            if (json.has("comment_url")) {
                httpCookie.commentURL = json.getString("comment_url")
            }
            if (json.has("domain")) {
                httpCookie.domain = json.getString("domain")
            }
            if (json.has("max_age")) {
                // getLong also accepts a numeric string, so a max_age stored as text still parses.
                httpCookie.maxAge = json.getLong("max_age")
            }
            if (json.has("path")) {
                httpCookie.path = json.getString("path")
            }
            if (json.has("portlist")) {
                httpCookie.portlist = json.getString("portlist")
            }
            if (json.has("version")) {
                httpCookie.version = json.getInt("version")
            }
            if (json.has("secure")) {
                httpCookie.secure = json.getBoolean("secure")
            }
            if (json.has("discard")) {
                httpCookie.discard = json.getBoolean("discard")
            }
            return httpCookie
        } catch (e: JSONException) {
            AdLogger.logDebug("Cookie deserialization error", e)
            return null
        }
    }
}
