/*
 * A java.net CookieStore backed by SharedPreferences. Cookies live in an in-memory map from a
 * normalized URI key to a set of cookies, and each add or remove is mirrored into the preferences
 * file, keyed by that URI and the cookie name. The constructor reloads the map from the file.
 * Lookups match request URIs against stored keys by host suffix and path prefix, and they purge
 * expired cookies from memory and storage as they find them. Public methods are synchronized on
 * the store, so changes to the map and its sets happen under one lock.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException

internal class PersistentCookieStore(context: Context) : CookieStore {
    companion object CookieStoreCompanion {
        private val TAG = PersistentCookieStore::class.java.simpleName

        /**
         * Builds the key from the request scheme (http if absent), the cookie domain without its
         * leading dot and the cookie path (/ if absent). For example, domain .a.b becomes host
         * a.b. With no domain, or a domain that fails to form a URI, the request URI itself
         * becomes the key.
         */
        private fun toStoredUri(uri: URI, cookie: HttpCookie): URI {
            return cookie.domain?.let { domain ->
                try {
                    URI(
                        uri.scheme ?: "http",
                        if (domain[0] == '.') domain.substring(1) else domain,
                        cookie.path ?: "/",
                        null
                    )
                } catch (e: URISyntaxException) {
                    Log.w(TAG, e)
                    null
                }
            } ?: uri
        }
    }

    /**
     * Private preferences file that holds one string entry per stored cookie.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("AdiveryCookieStore", Context.MODE_PRIVATE)
    private val cookies: HashMap<URI, MutableSet<HttpCookie>> = HashMap()

    init {
        loadCookies()
    }

    @Synchronized
    override fun add(uri: URI, cookie: HttpCookie) {
        val storedUri = toStoredUri(uri, cookie)

        // Gets or creates the set for the key, then removes and re-adds the cookie so the newest
        // attributes win. HttpCookie equality compares name, domain and path.
        cookies[storedUri].apply {
            if (this == null) {
                cookies[storedUri] = HashSet()
            }
            this@PersistentCookieStore.cookies[storedUri]?.apply {
                remove(cookie)
                add(cookie)
            }
        }

        // Writing under the same key and name overwrites the earlier stored copy.
        persistCookie(storedUri, cookie)
    }

    @Synchronized
    override fun get(uri: URI): List<HttpCookie> = getCookiesFor(uri)

    @Synchronized
    override fun getCookies(): List<HttpCookie> {
        // Expired cookies are dropped from the result, because this goes through getCookiesFor.
        // A key's lookup also matches its subdomains' keys, so only the key's own cookies are kept.
        return cookies.keys.flatMap { key -> getCookiesFor(key).filter { it in cookies.getValue(key) } }
    }

    @Synchronized
    override fun getURIs(): List<URI> = ArrayList(cookies.keys)

    @Synchronized
    override fun remove(uri: URI, cookie: HttpCookie): Boolean {
        // Looks up the map directly, so the uri must be the stored key and not a request URI, and
        // an unknown key returns false.
        val removed = cookies[uri]?.remove(cookie) ?: false
        if (removed) {
            removeCookie(uri, cookie)
        }
        return removed
    }

    @Synchronized
    override fun removeAll(): Boolean {
        cookies.clear()
        clearStorage()
        return true
    }

    // Stored keys have the form "<uri>|<cookie name>"; an unreadable cookie resets the whole store.
    private fun loadCookies() {
        cookies.clear()
        prefs.all.forEach { (key, value) ->
            key.split("\\|".toRegex(), 2).let { parts ->
                try {
                    // Only the text before the first | is parsed as the URI. If a value fails to
                    // deserialize, the return below leaves loadCookies after clearing memory and
                    // storage, so later entries are not loaded.
                    URI(parts.first()).also { uri ->
                        CookieSerializer.deserialize(value as String)?.let { cookie ->
                            cookies.getOrPut(uri) {
                                HashSet()
                            }.apply {
                                add(cookie)
                            }
                        } ?: return AdLogger.logInfo("Resetting cookie store").also { removeAll() }
                    }
                } catch (e: URISyntaxException) {
                    Log.w(TAG, e)
                }
            }
        }
    }

    private fun persistCookie(uri: URI, cookie: HttpCookie) {
        with(prefs.edit()) {
            // When the serializer returns null, the cookie stays in memory only and nothing is
            // written.
            CookieSerializer.serialize(cookie)?.apply {
                putString("${uri}|${cookie.name}", this)
                apply()
            }
        }
    }

    private fun getCookiesFor(uri: URI): MutableList<HttpCookie> {
        val result: MutableList<HttpCookie> = ArrayList()
        for (key in cookies.keys) {

            // Every key whose host and path match the request contributes its whole set, so one
            // request can collect cookies from several keys.
            if (domainMatches(key.host, uri.host) && pathMatches(key.path, uri.path)) {
                cookies[key]!!.apply {
                    result.addAll(this)
                }
            }
        }

        if (result.isNotEmpty()) {
            // The expired list is created only when the first expired cookie is found.
            var expired: ArrayList<HttpCookie>? = null
            val iterator = result.iterator()
            while (iterator.hasNext()) {
                val cookie = iterator.next()
                if (cookie.hasExpired()) {
                    if (expired == null) {
                        expired = ArrayList()
                    }
                    expired.add(cookie)
                    iterator.remove()
                }
            }
            if (expired != null && expired.isNotEmpty()) {
                // Expired cookies are removed from every key's set and from storage, not only from
                // this result.
                removeCookies(expired)
            }
        }

        return result
    }

    private fun domainMatches(cookieHost: String, requestHost: String): Boolean {
        // Matches the host itself or a subdomain on a dot boundary, so key a.b matches a.b and
        // x.a.b but not xa.b.
        return requestHost == cookieHost || requestHost.endsWith(".$cookieHost")
    }

    private fun pathMatches(cookiePath: String, requestPath: String): Boolean {
        // Accepts an equal path, or a longer request path that continues past the cookie path at a
        // slash. Cookie /ads matches /ads/list but not /adsx, and cookie /ads/ matches /ads/list.
        return requestPath == cookiePath || requestPath.startsWith(cookiePath) && cookiePath[cookiePath.length - 1] == '/' || requestPath.startsWith(cookiePath) && requestPath.substring(cookiePath.length)[0] == '/'
    }

    // Each cookie leaves memory and storage under the stored key that holds it.
    private fun removeCookies(cookiesToRemove: List<HttpCookie>) {
        with(prefs.edit()) {
            cookies.forEach { (key, stored) -> cookiesToRemove.filter { stored.remove(it) }.forEach { remove("$key|${it.name}") } }
            apply()
        }
    }

    private fun removeCookie(uri: URI, cookieToRemove: HttpCookie) {
        with(prefs.edit()) {
            // Uses the same key format as persistCookie, so the entry is found only when uri is
            // the stored key.
            remove("$uri|${cookieToRemove.name}")
            apply()
        }
    }

    private fun clearStorage() {
        // Removes every entry in this store's preferences file.
        prefs.edit().clear().apply()
    }
}
