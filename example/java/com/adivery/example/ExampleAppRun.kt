package com.adivery.example

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import com.adivery.sdk.Adivery
import com.adivery.sdk.ApiEndpoints
import com.adivery.sdk.R
import com.adivery.stubserver.AdServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs ExampleActivity on the Android host (Robolectric) against the stand-in ad server. The host
 * plays the user: it waits for the ads, shows the interstitial and closes it, and watches the
 * rewarded video to its end.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleAppRun {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun run() {
        val server = AdServer.start(0)
        ApiEndpoints.baseUrl = server.baseUrl()
        // The host has no Google Play services to ask for the advertising id.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")

        val screen = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        Host.runUntil { Adivery.isLoaded("interstitial") && Adivery.isLoaded("rewarded") && screen.events.size >= 4 }
        looper.idleFor(Duration.ofMillis(1200)) // the native ad is on screen long enough to count

        Adivery.showAd("interstitial")
        val page = Host.adScreen().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        shadowOf(page).webViewClient.onPageFinished(page, page.url)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "adivery://close")
        Host.runUntil { "interstitial closed" in screen.events }

        Adivery.showAd("rewarded")
        val video = Host.adScreen().findViewById<VideoView>(R.id.adivery_video_player)
        shadowOf(video).setDuration(3000)
        for (position in 0..3000 step 500) {
            video.seekTo(position)
            looper.idleFor(Duration.ofMillis(500))
        }
        Host.runUntil { screen.events.any { it.startsWith("rewarded closed") } }

        Thread.sleep(500)
        println("The stand-in ad server saw:")
        server.log().forEach { println("  $it") }
        server.stop()
    }
}
