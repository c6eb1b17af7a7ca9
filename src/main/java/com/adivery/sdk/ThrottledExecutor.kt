/*
 * Runs one task at a time from AdRequestManager's shared queue, delaying each by a backoff fixed
 * when it is submitted. The delay is read under AdRequestManager.lock, and the sleep happens on
 * the single worker thread, so later tasks wait behind it.
 */
package com.adivery.sdk

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.pow

internal class ThrottledExecutor : ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, AdRequestManager.taskQueue) {

    companion object {
        fun delayedRun(sleepTime: Long, command: Runnable) {
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime)
                } catch (t: InterruptedException) {
                }
            }
            command.run()
        }
    }

    override fun execute(command: Runnable?) {
        if (command == null) return
        var sleepTime = 0L
        synchronized(AdRequestManager.lock) {
            // exponential backoff on retries plus a random jitter
            val exponential = if (AdRequestManager.retryCount > 0) 2.0.pow(AdRequestManager.retryCount).toLong() * 1000 else 0L
            sleepTime = AdUtils.random(
                if (exponential > 0) exponential else 1000
            ) + exponential
        }
        super.execute {
            delayedRun(sleepTime, command)
        }
    }
}
