/*
 * Answers WebView resource requests. A URL equal to the one given to setAppIcon is served from the
 * stored icon bytes. Any other URL is served from AdCache with a MIME type guessed from its
 * extension, or is not intercepted when it is not cached. Until setAppIcon gets a non-null stream,
 * appIconUrl is null and no URL matches the icon.
 */
package com.adivery.sdk

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

class AppIconResolver {
    private var appIcon = ByteArray(0)
    private var appIconUrl: String? = null

    fun resolveUri(uri: Uri): WebResourceResponse? {
        val url = uri.scheme + "://" + uri.authority + uri.path
        return interceptUrl(url)
    }

    fun interceptUrl(url: String): WebResourceResponse? {
        // Each matching request gets a new stream over the stored icon. An IOException falls
        // through to the cache lookup.
        if (url == appIconUrl) {
            try {
                val appIconStream = ByteArrayInputStream(appIcon)
                // The type is sniffed from the leading bytes and the stream is reset, so the
                // response still gets the whole icon. The result may be null for unrecognized
                // bytes.
                val mimeType = URLConnection.guessContentTypeFromStream(appIconStream)
                return WebResourceResponse(mimeType, "UTF-8", appIconStream)
            } catch (ex: IOException) {
                AdLogger.logDebug("cannot find mime type of app icon.")
            }
        }
        val mimeType = guessMimeType(url)
        val stream = AdCache.getStream(url) ?: return null
        return WebResourceResponse(mimeType, "UTF-8", stream)
    }

    fun setAppIcon(appIconUrl: String?, appIconStream: InputStream?) {
        // A null stream keeps the previous URL and icon.
        if (appIconStream == null) return
        this.appIconUrl = appIconUrl
        this.appIcon = appIconStream.readBytes()
    }

    fun guessMimeType(url: String?): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        } else null
    }
}
