/*
 * Plays the rewarded placement twice through the Adivery facade. The first video plays to its end
 * and must reward and send every progress event to the server. The second is closed early and must
 * not reward, and must give back the audio focus it took. A placement listener turns callbacks
 * into strings in events, and the last assertion checks their whole order.
 */
package com.adivery.sdk

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.widget.VideoView
import com.adivery.sdk.networks.adivery.AdActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RewardedTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()

    @Test
    fun completedVideoRewardsAndSkippedDoesNot() {
        TestAds.configure()
        Adivery.addPlacementListener("rewarded", object : AdEventListener() {
            override fun log(placementId: String, message: String) { events += "log $message" }
            override fun onRewardedAdLoaded(placementId: String) { events += "loaded" }
            override fun onRewardedAdShown(placementId: String) { events += "shown" }
            override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) { events += "closed $isRewarded" }
        })
        Adivery.prepareRewardedAd(app, "rewarded")

        // The video plays to its end: the progress ticker reports each quartile, then completes.
        val completed = showVideo().get().findViewById<VideoView>(R.id.adivery_video_player)
        assertTrue(File(shadowOf(completed).videoPath).isFile)
        // With a 4000 ms duration the quartiles fall at 1000, 2000 and 3000 ms, so each seek lands
        // just past one mark and 100 ms of looper time lets the ticker report it.
        shadowOf(completed).setDuration(4000)
        for (position in listOf(1100, 2100, 3100)) {
            completed.seekTo(position)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestAds.await("closed") { "closed true" in events }
        val quartiles = listOf("impression", "firstQuartile", "midpoint", "thirdQuartile", "complete").map { "GET /event/rewarded/$it" }
        TestAds.await("quartile events") { TestAds.server.log().containsAll(quartiles) }

        // Played unmuted, the skipped video takes the audio focus and gives it back when its screen goes.
        val screen = showVideo()
        val skipped = screen.get().findViewById<VideoView>(R.id.adivery_video_player)
        // Registers media info for the data source "video" so that the MediaPlayer below can be
        // prepared; the prepared player is then passed by hand to the view's prepared listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), ShadowMediaPlayer.MediaInfo())
        shadowOf(skipped).onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource("video"); prepare() })
        (skipped.rootView.findViewById<android.view.View>(R.id.adivery_close_button)).performClick()
        TestAds.await("closed") { "closed false" in events }
        // Destroying the screen is what must give the focus back; the assertion compares the
        // request that was abandoned with the last one that was made.
        screen.pause().stop().destroy()
        val audio = shadowOf(screen.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)

        // Each close loads the placement's next ad.
        TestAds.await("next ad") { events.size == 6 }
        assertEquals(listOf("loaded", "shown", "closed true", "loaded", "closed false", "loaded"), events)
    }

    /**
     * Waits for the placement to load before showing it, then starts the activity the library
     * asked for, so the test can reach its views.
     */
    private fun showVideo(): ActivityController<AdActivity> {
        TestAds.await("loaded") { Adivery.isLoaded("rewarded") }
        Adivery.showAd("rewarded")
        return TestAds.startedAdScreen()
    }
}
