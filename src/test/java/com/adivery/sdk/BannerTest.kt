/*
 * Drives BannerAdView under Robolectric. One test inflates a smart banner from layout attributes,
 * waits for its ad view, then checks the view's size and a click. The other checks that a bad size
 * throws and that failed placements reach onError. Both tests call TestAds.configure first and
 * record listener callbacks, in order, in the shared events list.
 */
package com.adivery.sdk

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import com.adivery.sdk.networks.adivery.AdSandbox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * Callbacks are appended in arrival order, and the assertions compare whole lists, so any
     * extra or reordered callback fails a test.
     */
    private val events = ArrayList<String>()
    private val listener = object : BannerListener() {
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdClicked() { events += "clicked" }
        override fun onError(reason: String) { events += "error $reason" }
    }
    private val app = RuntimeEnvironment.getApplication()

    // The attributes a layout gives the banner (app:banner_size, app:placement_id).
    private fun attrs(size: String) = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.banner_size, size).addAttribute(R.attr.placement_id, "banner").build()

    @Test
    fun bannerFromLayoutLoadsAndReportsClick() {
        TestAds.configure()
        // The inflater makes a layout's view through its (Context, AttributeSet) constructor.
        val banner = LayoutInflater.from(app).createView(app, BannerAdView::class.java.name, null,
            attrs("smart_banner")) as BannerAdView
        banner.setBannerAdListener(listener)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(banner)
        banner.loadAd()
        // The banner gets its single child once the ad is placed, and at that point events must
        // hold only the load.
        TestAds.await("banner view") { banner.childCount == 1 }
        assertEquals(listOf("loaded"), events)

        // A smart banner spans the screen's width at the standard height (50 dp on this screen).
        val sandbox = (banner.getChildAt(0) as ViewGroup).getChildAt(0) as AdSandbox
        // The height is derived as (50 * density).toInt(); for example, at density 1.5 this is 75
        // pixels.
        val metrics = app.resources.displayMetrics
        assertEquals(metrics.widthPixels, sandbox.layoutParams.width)
        assertEquals((50 * metrics.density).toInt(), sandbox.layoutParams.height)

        // Calling the client that the sandbox registered feeds it the click link as if the page
        // had navigated there.
        shadowOf(sandbox as WebView).webViewClient.shouldOverrideUrlLoading(sandbox, "adivery://click")
        // The click must reach both the listener and the server's event log; await polls until
        // both hold.
        TestAds.await("click") { "clicked" in events && TestAds.requests("GET /event/banner/click").isNotEmpty() }
    }

    @Test
    fun bannerRefusesBadSizeAndReportsErrors() {
        TestAds.configure()
        // "7" is not a size the banner accepts, so the constructor throws AdException before any
        // load.
        assertThrows(AdException::class.java) { BannerAdView(app, attrs("7")) }
        // An unknown placement, and a placement whose only network (MINTEGRAL) has no banner.
        for ((placement, reason) in listOf("no-such-banner" to "Placement not found",
                "banner-mintegral" to "MINTEGRAL adapter does not support banner")) {
            val banner = BannerAdView(app)
            banner.setPlacementId(placement)
            banner.setBannerAdListener(listener)
            banner.loadAd()
            // Each pass waits for the single callback, checks it, then clears events so the next
            // placement starts empty.
            TestAds.await("error of $placement") { events.isNotEmpty() }
            // events.toString() is the failure message. The check needs exactly one event that
            // starts with error and ends with the expected reason, so the reason may carry a
            // prefix.
            assertTrue(events.toString(), events.single().startsWith("error") && events.single().endsWith(reason))
            events.clear()
        }
    }
}
