/*
 * Stream helpers. copy moves bytes from input to output through a 16 KB buffer until read returns
 * -1, and it neither flushes nor closes either stream. closeQuietly closes a possibly null
 * Closeable and logs any exception instead of propagating it.
 */
package com.adivery.sdk

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object StreamUtils {
    @Throws(IOException::class)
    fun copy(inputStream: InputStream?, outputStream: OutputStream?) {
        // A null stream fails with an IOException instead of copying nothing.
        if (inputStream == null || outputStream == null) {
            throw IOException("Unable to copy from or to a null stream.")
        }
        val buffer = ByteArray(16384)
        var size = inputStream.read(buffer)
        while (size != -1) {
            outputStream.write(buffer, 0, size)
            size = inputStream.read(buffer)
        }
    }

    fun closeQuietly(stream: Closeable?) {
        if (stream == null) {
            return
        }

        try {
            stream.close()
        } catch (error: Exception) {
            AdLogger.logDebug("close stream failed")
        }
    }
}
