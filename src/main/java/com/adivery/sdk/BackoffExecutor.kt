/*
 * Delays each command by a randomized amount that grows exponentially with AdRequestManager's
 * retry count, so work is spaced further apart as retries mount.
 */
package com.adivery.sdk

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.pow

/**
 * One worker thread, so commands run one at a time, in the order of the queue shared with AdRequestManager.
 */
internal class BackoffExecutor : ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, AdRequestManager.taskQueue) {

    override fun execute(command: Runnable?) {
        // A null command is ignored rather than rejected.
        if (command == null) return

        var delay: Long
        val rand: Long

        synchronized(AdRequestManager.lock) {
            // Computed under AdRequestManager.lock at submit time: retryCount 0 gives 0 plus
            // AdUtils.random(1000); retryCount 3 gives 8000 ms plus AdUtils.random(8000).
            val backoffDelay = if (AdRequestManager.retryCount > 0) 2.0.pow(AdRequestManager.retryCount).toLong() * 1000 else 0L

            rand = if (backoffDelay > 0) backoffDelay else 1000L

            delay = backoffDelay + AdUtils.random(rand).toLong()
        }

        return super.execute {
            sleepThenRun(delay, command)
        }
    }

    companion object {
        private fun sleepThenRun(sleepTime: Long, r: Runnable) {
            if (sleepTime > 0) {
                try {
                    // The sleep runs on the single worker, so queued commands wait behind it; an
                    // interrupt ends the sleep early and the command still runs.
                    Thread.sleep(sleepTime)
                } catch (e: InterruptedException) {
                }
            }

            r.run()
        }
    }
}
