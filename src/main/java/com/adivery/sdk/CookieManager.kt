/*
 * Keeps HTTP cookies in a PersistentCookieStore. Outgoing connections get the stored cookies for
 * their URI as a Cookie header, and Set-Cookie response headers are parsed and stored under the
 * connection's URI. init must run before addCookies or saveCookies, because both dereference the
 * store with !!.
 */
package com.adivery.sdk

import android.content.Context
import android.text.TextUtils
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URISyntaxException

object CookieManager {
    private var cookieStore: PersistentCookieStore? = null

    fun init(context: Context) {
        cookieStore = PersistentCookieStore(context)
    }

    fun addCookies(connection: HttpURLConnection) {
        try {
            // The stored cookies for the URI are joined with ";" into one header value. This must
            // happen before the connection is opened.
            connection.setRequestProperty("Cookie", TextUtils.join(";",
                cookieStore!![connection.url.toURI()]))
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    fun saveCookies(connection: HttpURLConnection) {
        try {
            val uri = connection.url.toURI()
            // Header names are matched without regard to case. The null key, which holds the
            // status line, is skipped.
            for ((key, value) in connection.headerFields) {
                if (key == null) {
                    continue
                }
                if (key.equals("Set-Cookie", ignoreCase = true)) {
                    for (header in value) {
                        // One header can yield several cookies, and each one is added separately.
                        for (cookie in HttpCookie.parse(header)) {
                            cookieStore!!.add(uri, cookie)
                        }
                    }
                }
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }
}
