package com.adivery.sdk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.TypedValue
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.concurrent.ThreadLocalRandom
import org.json.JSONArray
import org.json.JSONException

internal object AdUtils {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs at once on the main thread, and is posted to it from any other thread.
     */
    fun runOnUiThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else handler.post(runnable)
    }

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    fun runDelayed(runnable: Runnable, delayMillis: Long) {
        handler.postDelayed(runnable, delayMillis)
    }

    fun readStream(stream: InputStream?): String? {
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    }

    // A random value in 0 until bound.
    fun random(bound: Long): Long = ThreadLocalRandom.current().nextLong(bound)

    // The MD5 of the text in lower-case hex, a valid DiskLruCache key.
    fun hash(text: String): String {
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun dpToPx(dp: Number, context: Context): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)
    }

    /**
     * The size to give a cache in this directory: 2 % of its file system, between 5 MB and 50 MB.
     */
    fun directorySize(dir: File): Long {
        val available = try {
            dir.mkdirs()
            val stat = StatFs(dir.absolutePath)
            stat.blockCountLong * stat.blockSizeLong / 50
        } catch (e: IllegalArgumentException) {
            0L
        }
        return available.coerceIn(5L * 1024 * 1024, 50L * 1024 * 1024)
    }

    fun formatDecimal(value: Double, digits: Int): String? {
        val format = DecimalFormat()
        format.maximumFractionDigits = digits
        format.minimumFractionDigits = digits
        return format.format(value)
    }

    // 1500 gives "1.5K" with one digit; 50000 gives "50K" with none.
    fun formatCount(count: Int, digits: Int): String {
        val units = arrayOf("", "K", "M", "B")
        var value = count.toDouble()
        var unit = 0
        while (value >= 1000 && unit < units.size - 1) {
            value /= 1000
            unit++
        }
        val format = DecimalFormat()
        format.maximumFractionDigits = digits
        return format.format(value) + units[unit]
    }

    fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            AdLogger.logDebug("No application can open $url")
        }
    }

    /**
     * Starts the first intent of the JSON array, each {"action", "data", "package"}, that an app
     * on the device handles.
     */
    fun openIntents(context: Context, intents: String) {
        try {
            val array = JSONArray(intents)
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val intent = Intent(item.optString("action", Intent.ACTION_VIEW))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (item.has("data")) intent.data = Uri.parse(item.getString("data"))
                if (item.has("package")) intent.setPackage(item.getString("package"))
                try {
                    context.startActivity(intent)
                    return
                } catch (e: ActivityNotFoundException) {
                    AdLogger.logDebug("No application handles $intent")
                }
            }
        } catch (e: JSONException) {
            AdLogger.logDebug("Cannot read intents", e)
        }
    }
}
