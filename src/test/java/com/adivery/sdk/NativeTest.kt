/*
 * Checks native ads rendered through NativeAdContainer and through the NativeAd facade, against
 * the ad server shared by TestAds. Each test first calls TestAds.configure, which starts the
 * server and configures the library once per process. load puts a layout built by hand into a
 * container, requests a placement and runs the main looper until the listener records something.
 * The events list is shared by load, its listener and the assertions.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeTest {
    private val events = ArrayList<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    // The app's native layout, built as the inflater would: the image slot through its layout constructor.
    private fun layout(withHeadline: Boolean = true) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        if (withHeadline) addView(TextView(activity).apply { id = R.id.adivery_headline })
        addView(TextView(activity).apply { id = R.id.adivery_description })
        addView(TextView(activity).apply { id = R.id.adivery_advertiser })
        addView(Button(activity).apply { id = R.id.adivery_call_to_action })
        addView(ImageView(activity).apply { id = R.id.adivery_icon })
        val media = LayoutInflater.from(activity).createView(activity, MediaContainerView::class.java.name, null,
            Robolectric.buildAttributeSet().build())
        addView(media.apply { id = R.id.adivery_image }, LinearLayout.LayoutParams(200, 100))
    }

    private fun load(placementId: String, reused: NativeAdContainer? = null): NativeAdContainer {
        // Cleared first, so each load's assertions see only the events of that load.
        events.clear()
        // A reused container keeps its views, so later loads in one test are checked against the
        // same icon and image views; a new container gets the layout and becomes the activity's
        // content.
        val container = reused ?: NativeAdContainer(activity).also {
            it.setNativeAdLayout(layout())
            activity.setContentView(it)
        }
        container.placementId = placementId
        container.listener = object : BannerListener() {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdClicked() { events += "clicked" }
            override fun onError(reason: String) { events += "error $reason" }
        }
        container.loadAd()
        // Any event ends the wait, an error included, so a failed load shows up in the events
        // assertion rather than as a timeout.
        TestAds.await("native ad") { events.isNotEmpty() }
        return container
    }

    /**
     * Gives null for a view that is not VISIBLE (GONE or INVISIBLE), so a hidden asset compares
     * equal to null whatever text it still holds.
     */
    private fun text(c: View, id: Int) = c.findViewById<TextView>(id).run { if (visibility == View.VISIBLE) text.toString() else null }

    @Test
    fun containerRendersTracksImpressionAndOpensLanding() {
        TestAds.configure()
        val c = load("native")
        assertEquals(listOf("loaded"), events)
        assertEquals("Stand-in native ad", text(c, R.id.adivery_headline))
        assertEquals("Install", text(c, R.id.adivery_call_to_action))
        assertEquals("A stand-in ad served by the stand-in ad server.", text(c, R.id.adivery_description))
        assertEquals("Example Advertiser", text(c, R.id.adivery_advertiser))
        assertNotNull(c.findViewById<ImageView>(R.id.adivery_icon).drawable)
        assertNotNull((c.findViewById<MediaContainerView>(R.id.adivery_image).getChildAt(0) as ImageView).drawable)

        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(800))
        // Real time lets an impression request that was already sent reach the server log, so the
        // empty check cannot pass only because the request is still on its way.
        Thread.sleep(300)
        assertTrue(TestAds.requests("GET /event/native/impression").isEmpty())
        // The impression has to wait past 800 ms of main-looper time and comes once 1200 ms have
        // passed in all.
        looper.idleFor(Duration.ofMillis(400))
        TestAds.await("impression") { TestAds.requests("GET /event/native/impression").isNotEmpty() }

        // The click must reach both the listener and the server, and it starts a VIEW intent for
        // the landing page that the shadow activity records.
        c.findViewById<Button>(R.id.adivery_call_to_action).performClick()
        TestAds.await("click") { "clicked" in events && TestAds.requests("GET /event/native/click").isNotEmpty() }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://advertiser.example/landing", intent.dataString)
    }

    @Test
    fun plainAdHidesMissingAssetsAndLayoutNeedsHeadline() {
        TestAds.configure()
        val c = load("native-plain")
        assertEquals(listOf("loaded"), events)
        assertEquals("Stand-in plain native ad", text(c, R.id.adivery_headline))
        assertEquals(null, text(c, R.id.adivery_description))
        assertEquals(null, text(c, R.id.adivery_advertiser))
        // Reloaded with pictures and back again: only the current ad's pictures are on screen.
        val icon = c.findViewById<ImageView>(R.id.adivery_icon)
        val media = c.findViewById<MediaContainerView>(R.id.adivery_image)
        assertEquals(listOf(View.GONE, View.GONE), listOf(icon.visibility, media.visibility))
        load("native", c)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(icon.visibility, media.visibility))
        assertNotNull(icon.drawable)
        assertNotNull((media.getChildAt(0) as ImageView).drawable)
        // Loading the plain ad again into the same container must hide the views the picture ad
        // showed, not leave its drawables on screen.
        load("native-plain", c)
        assertEquals("Stand-in plain native ad", text(c, R.id.adivery_headline))
        assertEquals(listOf(View.GONE, View.GONE), listOf(icon.visibility, media.visibility))
        assertThrows(IllegalArgumentException::class.java) { NativeAdContainer(activity).setNativeAdLayout(layout(false)) }
    }

    @Test
    fun facadeDeliversAdWithRelatedAds() {
        TestAds.configure()
        var ad: AdiveryNativeAd? = null
        Adivery.requestNativeAd(activity, "native", object : NativeAdListener() {
            override fun onAdLoaded(loaded: NativeAd) { ad = loaded as AdiveryNativeAd }
        })
        TestAds.await("native ad") { ad != null }
        assertEquals("Stand-in native ad", ad!!.headline)
        assertEquals(listOf("Related ad one", "Related ad two"), ad!!.relatedAds!!.map { it.headline })
    }
}
