package com.adivery.example

import android.os.Looper
import com.adivery.sdk.networks.adivery.AdActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Android host's part in the examples: it runs the main thread and starts the ad screens the
 * library asks for.
 */
object Host {
    // Lets the main thread run until the condition holds, for at most 20 s.
    fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun adScreen(): AdActivity {
        val app = RuntimeEnvironment.getApplication()
        runUntil { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(AdActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }
}
