/*
 * Gates every Android log call behind one process-wide switch that starts off, so nothing reaches
 * logcat until setEnabled(true) is called, and all messages share the same tag.
 */
package com.adivery.sdk

import android.util.Log

object AdLogger {

    /**
     * Checked first by every log method; false by default, so logging is opt-in.
     */
    private var enabled = false
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * The single-argument overloads assert msg with !!, so a null message throws only when logging
     * is enabled.
     */
    fun logDebug(msg: String?) {
        if (!enabled) return
        Log.d("Adivery", msg!!)
    }

    fun logDebug(msg: String?, tr: Throwable?) {
        if (!enabled) return
        Log.d("Adivery", msg, tr)
    }

    fun logError(msg: String?) {
        if (!enabled) return
        Log.e("Adivery", msg!!)
    }

    fun logError(msg: String?, tr: Throwable?) {
        if (!enabled) return
        Log.e("Adivery", msg, tr)
    }

    fun logWarn(msg: String?, tr: Throwable?) {
        if (!enabled) return
        Log.w("Adivery", msg, tr)
    }

    fun logVerbose(msg: String?) {
        if (!enabled) return
        Log.v("Adivery", msg!!)
    }

    fun logInfo(msg: String?) {
        if (!enabled) return
        Log.i("Adivery", msg!!)
    }

    fun logInfo(msg: String?, tr: Throwable?) {
        if (!enabled) return
        Log.i("Adivery", msg, tr)
    }

    fun logWtf(msg: String?, tr: Throwable?) {
        if (!enabled) return
        Log.wtf("Adivery", msg, tr)
    }
}
