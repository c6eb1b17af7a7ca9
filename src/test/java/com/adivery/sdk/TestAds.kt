package com.adivery.sdk

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.stubserver.AdServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The tests' shared stand-in ad server, and the library configured once against it. The device
 * has no Google Play services, so the advertising id service cannot be bound.
 */
object TestAds {
    val server: AdServer by lazy { AdServer.start(0).also { ApiEndpoints.baseUrl = it.baseUrl() } }

    private var configured = false

    // What the library logged while it was configured.
    var configureLog: List<String> = emptyList()

    fun configure() {
        server
        if (configured) return
        configured = true
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        Adivery.configure(app, "test-app")
        await("configured") { ShadowLog.getLogsForTag("Adivery").any { it.msg == "Configured network IRONSOURCE" } }
        configureLog = ShadowLog.getLogsForTag("Adivery").map { it.msg }
    }

    // Runs the main looper until the condition holds, for at most 60 s (ad requests back off after errors).
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun requests(prefix: String) = server.log().filter { it.startsWith(prefix) }

    // The ad screen the library asked for, started as the system would.
    fun startedAdScreen(): ActivityController<AdActivity> {
        val app = RuntimeEnvironment.getApplication()
        await("ad activity") { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(AdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    fun startedAd(): AdActivity = startedAdScreen().get()

    // The web view of the HTML ad shown on the started ad screen.
    fun startedSandbox(): WebView = startedAd().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
}
