/*
 * Plays a full-screen video ad in the given activity and reports how it ended. render inflates the
 * layout, prepares the VideoView and binds the close button, logo and call-to-action. From
 * onResume on, a ticker reposted every 50 ms reads the playback position. It uses that position to
 * reveal the close button after skip_offset seconds, update the progress bar and queue impression
 * and quartile events. Natural completion, skip, player error and render failure all funnel into
 * postStatus, where the completed flag lets only the first outcome write video_status into the ad
 * JSON and dismiss. onPause and onResume stop and restart both the player and the ticker.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.adivery.sdk.networks.adivery.VideoProgress
import java.io.IOException
import org.json.JSONException

open class VideoAdPresenter(private val activity: Activity, private val adObject: AdObject<out AdiveryAdListener>) : AdActivityBase() {

    /**
     * Built from the ad JSON's optional "events" object; impression, quartile, complete and skip
     * events are queued here, while clicks go to adObject.tracker.
     */
    private val events = EventBuffer(adObject.json.optJSONObject("events"))

    private lateinit var videoView: VideoView
    private lateinit var mediaPlayer: MediaPlayer

    private var progress: VideoProgress? = null
    /**
     * Set by the first postStatus call so only one outcome is reported and dismisses the ad.
     */
    private var completed = false
    /**
     * Seconds of playback before the close button and back press can skip; 0 makes the button
     * visible from the first tick.
     */
    private val skipOffset = adObject.json.optInt("skip_offset", 0)
    private lateinit var closeButton: View

    private var typeface: Typeface? = null
    private var muteController: MuteToggle? = null

    // Polls the playback position to drive the progress bar, close button and quartile events.
    private val progressTicker = object : Runnable {
        // Starts below 0 so the first tick with any positive progress crosses the 0% threshold and
        // reports the impression.
        private var lastPercent = -1f

        override fun run() {
            if (!this@VideoAdPresenter::videoView.isInitialized) return
            val currentPositionSeconds = videoView.currentPosition / 1000f
            val durationSeconds = videoView.duration / 1000f

            // Example: with skip_offset 5 the button stays invisible at 4.95 s and becomes visible
            // from 5.0 s on.
            closeButton.visibility = if (currentPositionSeconds >= skipOffset) View.VISIBLE else View.INVISIBLE

            val percent = 100f * currentPositionSeconds / durationSeconds

            // True only on the tick that moves progress strictly past the threshold; lastPercent
            // 24.8 followed by 25.3 fires firstQuartile once, and later ticks starting above 25 do
            // not fire it again.
            fun checkPassed(threshold: Float): Boolean {
                return lastPercent <= threshold && percent > threshold
            }

            if (checkPassed(0f)) {
                adObject.callback.onAdShown()
                events.enqueueEvents("impression")
            }

            if (checkPassed(25f)) {
                events.enqueueEvents("firstQuartile")
            }

            if (checkPassed(50f)) {
                events.enqueueEvents("midpoint")
            }

            if (checkPassed(75f)) {
                events.enqueueEvents("thirdQuartile")
            }

            progress!!.setProgress(percent)

            // Polling stops once progress reaches 100; onResume restarts it.
            if (percent < 100) {
                scheduleProgressUpdate()
            }

            val timeLeft = durationSeconds - currentPositionSeconds
            // Within the last second a finish is posted for the remaining time; 0.6 s left posts
            // completeVideo in 600 ms. Later ticks in that second post more finishes, which the
            // completed flag turns into no-ops.
            if (timeLeft > 0 && timeLeft <= 1) {
                AdLogger.logDebug("posting video finished $completed")
                scheduleFinish(timeLeft)
            }

            lastPercent = percent
        }
    }

    enum class VideoStatus {
        SKIPPED, REWARDED, ERROR
    }

    private fun scheduleFinish(timeLeft: Float) {
        videoView.postDelayed({
            completeVideo()
        }, (timeLeft * 1000).toLong())
    }

    private fun completeVideo() {
        // Checked here as well as in postStatus so repeated finish posts and the completion
        // listener do not queue "complete" more than once.
        if (completed) {
            return
        }
        events.enqueueEvents("complete")
        postStatus(VideoStatus.REWARDED)
    }

    private fun skipVideo() {
        events.enqueueEvents("skip")
        postStatus(VideoStatus.SKIPPED)
    }

    private fun failVideo() {
        events.enqueueEvents("impression")
        postStatus(VideoStatus.ERROR)
    }

    private fun postStatus(videoStatus: VideoStatus) {
        AdLogger.logDebug("post role $videoStatus")
        // Later outcomes are still logged above but otherwise ignored.
        if (completed) return

        completed = true
        try {
            adObject.json.put("video_status", videoStatus.toString())
            dismiss()
        } catch (e: JSONException) {
            // If writing the status throws, the activity is finished directly instead of going
            // through dismiss.
            activity.finish()
        }
    }

    private fun bindActionButton(view: View) {
        val callToAction = view.findViewById<View>(R.id.adivery_video_action)

        try {
            val actionAdvertiser = callToAction.findViewById<TextView>(R.id.adivery_video_action_advertiser)
            val actionSubtitle = callToAction.findViewById<TextView>(R.id.adivery_video_action_subtitle)
            val subtitleIcon = callToAction.findViewById<ImageView>(R.id.adivery_video_action_subtitle_icon)
            val actionButton = callToAction.findViewById<TextView>(R.id.adivery_video_action_button)
            val callToActionIcon = callToAction.findViewById<ImageView>(R.id.adivery_video_action_icon)

            val actualData = this.adObject.json
            // getString throws JSONException when call_to_action, advertiser or headline is
            // missing, and the catch below then hides the whole call-to-action view.
            val callToActionLabel = actualData.getString("call_to_action")
            val advertiserName = actualData.getString("advertiser")
            var advertiserSubtitle = actualData.getString("headline")

            val appData = actualData.optJSONObject("app")

            var subtitleIconRes = 0
            if (appData != null) {
                val ratings = appData.optInt("ratings", 0)
                val rating = appData.optDouble("stars", 0.0)
                val installs = appData.optInt("installs", 0)


                // Rating wins over installs. Stars 4.3 with 812 ratings shows the star icon and
                // the formatted rating. Stars 3.9 with 25,000 installs falls through to the person
                // icon and the install count. Otherwise the headline stays and the icon is hidden.
                if (rating >= 4 && ratings >= 500) {
                    subtitleIconRes = R.drawable.adivery_ic_star
                    advertiserSubtitle = AdUtils.formatDecimal(rating, 1) ?: rating.toString()
                } else if (installs >= 10_000) {
                    subtitleIconRes = R.drawable.adivery_ic_person
                    advertiserSubtitle = "+" + AdUtils.formatCount(installs, 0)
                }
            }

            if (subtitleIconRes > 0) {
                subtitleIcon.setImageResource(subtitleIconRes)
                subtitleIcon.visibility = View.VISIBLE
            } else {
                subtitleIcon.visibility = View.GONE
            }

            actionButton.text = callToActionLabel
            actionButton.typeface = typeface

            actionAdvertiser.text = advertiserName
            actionAdvertiser.typeface = typeface

            actionSubtitle.text = advertiserSubtitle
            actionSubtitle.typeface = typeface

            actionButton.setOnClickListener {
                adObject.tracker.enqueueEvents("click")
                // A non-empty android_intents array is passed as JSON text to AdUtils.openIntents;
                // otherwise the ad's action opens. onAdClicked fires in both cases, after the
                // click event is queued.
                val androidIntent = adObject.json.optJSONArray("android_intents")
                if (androidIntent != null && androidIntent.length() != 0) {
                    AdLogger.logDebug("$androidIntent")
                    AdUtils.openIntents(activity, androidIntent.toString())

                } else {
                    adObject.action.open(activity);
                }

                adObject.callback.onAdClicked()
            }

            // A missing icon hides only the icon view; the rest of the call-to-action stays.
            val icon = loadIcon()
            if (icon != null) {
                callToActionIcon.setImageDrawable(icon)
            } else {
                callToActionIcon.visibility = View.GONE;
            }

        } catch (e: JSONException) {
            callToAction.visibility = View.GONE
        }
    }

    private fun loadIcon(): Drawable? {
        // Reads the icon from AdCache by the key in assets "icon", decodes it, closes the stream
        // while ignoring close errors, and wraps the bitmap in a RoundedDrawable with a 4 dp
        // corner radius.
        val stream = AdCache.getStream(this.adObject.assets.optString("icon"))
        if (stream == null) {
            AdLogger.logDebug("input stream is null")
            return null
        }

        AdLogger.logDebug("loading bitmap")

        val img = BitmapFactory.decodeStream(stream)
        try {
            stream.close()
        } catch (ignored: IOException) {
        }

        val d = RoundedDrawable(activity.resources, img)
        d.radius = AdUtils.dpToPx(4f, activity)

        return d
    }

    private fun setupPlayer(view: View) {
        // Looked up on the activity, so render must call setContentView before this.
        videoView = activity.findViewById(R.id.adivery_video_player)

        val muteImageView = view.findViewById<ImageView>(R.id.adivery_mute_button)
        // Hidden until the player is prepared, because applyMute needs mediaPlayer, which is only
        // assigned in the prepared listener.
        muteImageView.visibility = View.GONE

        videoView.setOnPreparedListener { mp ->
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            mp.isLooping = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val playbackParams = PlaybackParams()
                playbackParams.speed = 1f
                mp.playbackParams = playbackParams
            }

            mediaPlayer = mp
            mediaPlayer.start()

            muteImageView.visibility = View.VISIBLE
            // Playback starts matching the stream's current mute state; the toggle then calls
            // applyMute on each change.
            applyMute(isDeviceMuted())
            muteController = MuteToggle(muteImageView, isDeviceMuted()) { applyMute(it) }
        }

        videoView.setOnCompletionListener {
            completeVideo()
        }

        // Returning true marks the error as handled, so VideoView does not go on to its completion
        // listener, and the ad ends with ERROR.
        videoView.setOnErrorListener { mp, what, extra ->
            failVideo()

            AdLogger.logDebug("video show failed $what $extra")
            true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

        // If the video is not cached, the ad ends with ERROR at once.
        val videoPath = AdCache.getCachedPath(adObject.assets.optString("video"))
        if (videoPath != null) {
            videoView.setVideoPath(videoPath)
        } else {
            AdLogger.logDebug("Video path is null")
            failVideo()
        }
    }

    private fun isDeviceMuted(): Boolean {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Before Android M this always reports unmuted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am.isStreamMute(
            AudioManager.STREAM_MUSIC
        )
    }

    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Muting silences the player and releases audio focus; unmuting restores full volume and
     * requests a new transient focus. Any failure is logged rather than thrown.
     */
    private fun applyMute(isMuted: Boolean) {
        try {
            if (isMuted) {
                mediaPlayer.setVolume(0f, 0f)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val am = videoView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    am.abandonAudioFocusRequest(audioFocusRequest ?: return)
                }
            } else {
                mediaPlayer.setVolume(1f, 1f)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusRequest =
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
                    val am = videoView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    am.requestAudioFocus(audioFocusRequest ?: return)
                }
            }
        } catch (e: Exception) {
            AdLogger.logDebug("Cannot update mute state", e)
        }
    }

    private fun onSkipClicked() {
        skipVideo()
    }

    private fun scheduleProgressUpdate() {
        // progress is null until render finds it, so earlier calls do nothing.
        progress?.postDelayed(progressTicker, 50)
    }

    /**
     * Any exception here ends the ad as SKIPPED, so a broken layout or missing font does not leave
     * the activity stuck.
     */
    override fun render() {
        try {
            val view = LayoutInflater.from(activity).inflate(R.layout.adivery_video_player, null)
            activity.setContentView(view)

            typeface = Typeface.createFromAsset(activity.assets, "adivery_dana_normal.ttf")
            setupPlayer(view)

            progress = view.findViewById(R.id.adivery_video_progress)
            closeButton = view.findViewById(R.id.adivery_close_button)
            closeButton.setOnClickListener {
                onSkipClicked()
            }

            val logo = view.findViewById<View>(R.id.adivery_logo)
            logo.setOnClickListener {
                AdUtils.openUrl(activity, "https://sdk-vendor.example/?ref=sdk")
            }

            bindActionButton(view)

        } catch (e: Exception) {
            postStatus(VideoStatus.SKIPPED)
            AdLogger.logWtf("cannot init video ad", e)
        }
    }

    /**
     * Playback position in milliseconds, saved on pause and restored on resume.
     */
    private var savedPosition = 0

    override fun onDestroy() {
        // Gives back the audio focus that playing unmuted requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.abandonAudioFocusRequest(audioFocusRequest ?: return)
        }
    }

    /**
     * Resumes playback at the saved position and restarts the ticker that onPause removed.
     */
    override fun onResume() {
        if (this::videoView.isInitialized) {
            videoView.resume()
            videoView.seekTo(savedPosition)
        }
        scheduleProgressUpdate()
    }

    override fun onPause() {
        progress?.removeCallbacks(progressTicker)
        if (this::videoView.isInitialized) {
            savedPosition = videoView.currentPosition
            videoView.suspend()
        }
    }

    override fun onBackPressed() {
        // Back only skips once the close button is showing; before skip_offset is reached, it is
        // ignored.
        if (this::closeButton.isInitialized && closeButton.visibility == View.VISIBLE) {
            onSkipClicked()
        }
    }
}
