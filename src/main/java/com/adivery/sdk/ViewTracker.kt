package com.adivery.sdk

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

/**
 * Tells when a view has been on screen long enough. Call it on the main thread.
 */
object ViewTracker {
    private const val POLL_MILLIS = 100L
    private val handler = Handler(Looper.getMainLooper())
    private val polls = HashMap<View, Runnable>()

    /**
     * Polls the view until at least minVisibleShare of its area has been visible for
     * minTimeMillis in a row, then calls onViewShown and onViewTrackingFinished and stops.
     * Replaces an earlier tracking of the same view.
     */
    fun track(view: View, minTimeMillis: Long, minVisibleShare: Float, listener: ViewTrackerListener) {
        untrack(view)
        val poll = object : Runnable {
            private var visibleSince = -1L

            override fun run() {
                val now = SystemClock.uptimeMillis()
                if (isVisible(view, minVisibleShare)) {
                    if (visibleSince < 0) visibleSince = now
                    if (now - visibleSince >= minTimeMillis) {
                        polls.remove(view)
                        listener.onViewShown()
                        listener.onViewTrackingFinished()
                        return
                    }
                } else {
                    visibleSince = -1L
                }
                handler.postDelayed(this, POLL_MILLIS)
            }
        }
        polls[view] = poll
        handler.post(poll)
    }

    fun untrack(view: View) {
        polls.remove(view)?.let { handler.removeCallbacks(it) }
    }

    private fun isVisible(view: View, minVisibleShare: Float): Boolean {
        if (!view.isShown) return false
        val area = view.width.toFloat() * view.height
        if (area <= 0f) return false
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return false
        return rect.width().toFloat() * rect.height() / area >= minVisibleShare
    }

    interface ViewTrackerListener {
        fun onViewShown()

        fun onViewTrackingFinished()
    }
}
