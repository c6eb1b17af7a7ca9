/*
 * Checks that cookies outlive a single PersistentCookieStore: every lookup uses a new store on the
 * same application context, so a cookie can only come back through what an earlier store saved.
 */
package com.adivery.sdk

import java.net.HttpCookie
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentCookieStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val uri = URI("http://127.0.0.1:8080/installation")

    @Test
    fun savedCookieIsThereForANewStore() {
        PersistentCookieStore(context).add(uri, HttpCookie("installation", "abc").apply { domain = "127.0.0.1"; path = "/" })

        val cookies = PersistentCookieStore(context)[URI("http://127.0.0.1:8080/ad")]

        assertEquals(listOf("abc"), cookies.map { it.value })
    }

    @Test
    fun expiredCookieIsDroppedFromStorage() {
        // A max age of 0 makes the cookie already expired, so a new store returns it neither for a
        // URI lookup nor in its full cookie list.
        PersistentCookieStore(context).add(uri, HttpCookie("old", "1").apply { maxAge = 0 })

        assertTrue(PersistentCookieStore(context)[uri].isEmpty())
        assertTrue(PersistentCookieStore(context).cookies.isEmpty())
    }
}
