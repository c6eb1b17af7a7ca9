/*
 * Keeps one process-wide disk LRU cache of downloaded files, keyed by a hash of their URL or key.
 * initCache must run first with a non-null context. Until the cache opens, lookups return null or
 * false and writes are dropped. downloadTask wraps a download in a Runnable: it skips keys already
 * cached, fetches the URL over HttpURLConnection and streams the body into a single-value cache
 * entry. getStream, contains and getCachedPath read entries back through the same hashed key.
 */
package com.adivery.sdk

import android.content.Context
import com.jakewharton.disklrucache.DiskLruCache
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object AdCache {
    /**
     * Null until openCache succeeds; the public readers return null or false instead of throwing
     * while it is null.
     */
    private var lruCache: DiskLruCache? = null

    fun initCache(ctx: Context?) {
        openCache(ctx)
    }

    fun getStream(key: String?): InputStream? {
        val cache = lruCache ?: return null
        return try {
            cache.get(hashKey(key))?.getInputStream(0)
        } catch (ignore: IOException) {
            null
        }
    }

    private fun openCache(ctx: Context?) {
        if (ctx == null) return
        if (lruCache == null) {
            val dir = getCacheDirectory(ctx) ?: return
            val size = AdUtils.directorySize(dir)
            try {
                // The app version is 1 and each entry holds one value, which is why getStream and
                // put use index 0 and getCachedPath appends ".0".
                lruCache = DiskLruCache.open(dir, 1, 1, size)
            } catch (ignore: IOException) {
                AdLogger.logDebug("cannot create lruCache")
            }
        }
    }

    private fun hashKey(key: String?): String {
        // A null key throws NullPointerException here rather than reading as a cache miss.
        return AdUtils.hash(key!!)
    }

    fun getCacheDirectory(ctx: Context): File? {
        val cacheDir = ctx.cacheDir ?: return null
        return File(cacheDir.path + File.separator + "adivery-cache")
    }

    fun getCachedPath(key: String?): String? {
        val cache = lruCache ?: return null
        // The path is built as cache directory, hashed key and ".0", the file DiskLruCache keeps
        // for a committed entry's value; it is returned only if that file exists.
        val path = "${cache.getDirectory()}${File.separator}${hashKey(key)}.0"
        return when (File(path).exists()) {
            true -> path
            else -> null
        }
    }

    fun contains(key: String?): Boolean {
        val cache = lruCache ?: return false
        return try {
            cache[hashKey(key)] != null
        } catch (ignore: IOException) {
            false
        }
    }

    private fun downloadFile(url: String) {
        if (contains(url)) {
            AdLogger.logDebug("cache $url already exists")
            return
        }
        var connection: HttpURLConnection? = null
        var `is`: InputStream? = null


        try {
            connection = URL(url).openConnection() as HttpURLConnection
            // For status codes of 400 and up, reading inputStream throws, so those responses land
            // in the catch block; the range check below filters what remains.
            `is` = BufferedInputStream(connection.inputStream)

            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                AdLogger.logDebug("VideoDownloader encountered unexpected statusCode: $statusCode")
                return
            }
            // Only a 2xx body reaches put; on any failure the error is logged and no entry is
            // created.
            put(url, `is`)
        } catch (exception: Exception) {
            AdLogger.logDebug("FileDownloader internal error", exception)
        } finally {
            StreamUtils.closeQuietly(`is`)
            connection?.disconnect()
        }
        AdLogger.logDebug("end download")
    }

    private fun put(key: String?, content: InputStream): Boolean {
        val cache = lruCache ?: return false

        var editor: DiskLruCache.Editor? = null
        return try {
            // edit returns null while another edit of the same key is open, and then nothing is
            // written.
            editor = cache.edit(hashKey(key)) ?: return false
            val os = BufferedOutputStream(editor.newOutputStream(0))
            StreamUtils.copy(content, os)
            os.flush()
            os.close()
            lruCache!!.flush()
            editor.commit()

            true
        } catch (ex: Exception) {
            AdLogger.logDebug("cannot put into cache", ex)
            try {
                // Aborting releases the entry's edit lock, so a later put for the same key can
                // open a new editor.
                editor?.abort()
            } catch (ignore: IOException) {
            }
            false
        }
    }

    fun downloadTask(s: String?): Runnable? {
        // A null URL yields no task at all.
        return if (s == null) null else Runnable { downloadFile(s) }
    }
}
