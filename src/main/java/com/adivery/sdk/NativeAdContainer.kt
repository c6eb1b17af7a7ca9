/*
 * A FrameLayout that hosts a publisher-supplied native ad layout, binds its headline, description,
 * advertiser, call-to-action and icon views, and fills them from whichever NativeAd is loaded.
 * setNativeAdLayout must run before rendering, because bindViews requires the headline and
 * call-to-action views. loadAd fetches an ad, and renderAd then dispatches on its concrete type.
 * Both render paths register the container with ViewTracker so that, once it is shown, an Adivery
 * impression is recorded or the AdMob ad is rendered. Detaching untracks the container and
 * deactivates the race loader's object stream, and reattaching rewires the call-to-action click
 * only while that stream is active.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.google.android.gms.ads.nativead.NativeAdView

open class NativeAdContainer(context: Context) : FrameLayout(context) {
    /**
     * Set by PlacementLoader.loadNative when this container is passed as the previous ad; it is
     * lateinit, so the window callbacks check isInitialized first.
     */
    lateinit var adRace: NativeAdLoader

    var headlineView: TextView? = null
    var descriptionView: TextView? = null
    var advertiserView: TextView? = null
    var callToActionView: Button? = null
    var iconView: ImageView? = null

    private var nativeAd: NativeAd? = null
    open var placementId: String? = null
    open var listener: BannerListener? = null

    private var adMobView: NativeAdView? = null
    private var adShown = false
    private var pendingAdLoad = false

    /**
     * Views are found by fixed ids: a missing headline or call-to-action throws
     * IllegalArgumentException, while the other views may be absent and are then skipped. The call
     * to renderAd at the end redraws an ad that is already set into the new layout.
     */
    private fun bindViews() {
        headlineView = findViewById(R.id.adivery_headline)
        descriptionView = findViewById(R.id.adivery_description)
        advertiserView = findViewById(R.id.adivery_advertiser)
        callToActionView = findViewById(R.id.adivery_call_to_action)
        iconView = findViewById(R.id.adivery_icon)

        if (headlineView == null) {
            throw IllegalArgumentException("You must provide adivery_headline in native ad layout.")
        }

        if (callToActionView == null) {
            throw IllegalArgumentException("You must provide adivery_call_to_action in native ad layout.")
        }

        renderAd()
    }

    private fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
        renderAd()
    }

    /**
     * Loads placementId into this container, renders the ad and tells listener loaded, clicked or
     * the error. It does nothing without a placement id.
     */
    open fun loadAd() {
        val placementId = placementId ?: return
        // Load and show failures both reach the container listener as onError; onAdShown is not
        // forwarded.
        Adivery.loadNativeAd(this, placementId, object : NativeAdListener() {
            override fun onAdLoaded(ad: NativeAd) {
                setNativeAd(ad)
                this@NativeAdContainer.listener?.onAdLoaded()
            }

            override fun onAdLoadFailed(reason: String) {
                this@NativeAdContainer.listener?.onError(reason)
            }

            override fun onAdShowFailed(reason: String) {
                this@NativeAdContainer.listener?.onError(reason)
            }

            override fun onAdClicked() {
                this@NativeAdContainer.listener?.onAdClicked()
            }
        })
    }

    fun renderAd() {
        // Untracking first keeps a previous ad's tracker from staying attached; with no ad or no
        // bound call-to-action, rendering stops here.
        untrackView()
        if (nativeAd == null || callToActionView == null) {
            return
        }
        if (nativeAd is AdiveryNativeAd) {
            renderAdiveryNativeAd()
        }
        // The two type checks are independent, and a NativeAd of neither type renders nothing.
        if (nativeAd is AdMobNativeAd) {
            renderAdMobNativeAd()
        }
    }

    private fun renderAdMobNativeAd() {
        // A second pass replaces the NativeAdView child that the first one added.
        removeView(adMobView)

        val ad = nativeAd as AdMobNativeAd
        val nativeAdView = NativeAdView(context)
        adMobView = nativeAdView
        // AdMobViewListener calls render on the AdMob ad when ViewTracker reports the container as
        // shown.
        ViewTracker.track(this, 1000, 0.9f, AdMobViewListener(ad, this))
        headlineView?.text = ad.headline
        callToActionView?.text = ad.callToAction

        // The publisher's own views are registered as NativeAdView assets, and the NativeAdView is
        // added as an extra child instead of wrapping them.
        nativeAdView.headlineView = headlineView
        nativeAdView.callToActionView = callToActionView
        setTextOrHide(descriptionView, ad.body ?: "")
        setTextOrHide(advertiserView, ad.advertiser ?: "")
        setImageOrHide(iconView, ad.icon)

        val mediaView = findViewById<MediaContainerView>(R.id.adivery_image)
        // With media content, a MediaView is used when that class exists at runtime, and otherwise
        // a static image fills the same slot; without media content the slot is left as it was.
        if (ad.nativeAd.mediaContent != null) {
            if (hasMediaViewClass()) {
                val mediaAdView = mediaView?.showMediaView(ad.nativeAd.mediaContent)
                nativeAdView.mediaView = mediaAdView
            } else {
                val mediaAdView = mediaView?.showImage(ad.image)
                nativeAdView.imageView = mediaAdView
            }
        }

        nativeAdView.bodyView = descriptionView
        nativeAdView.advertiserView = advertiserView
        nativeAdView.iconView = iconView
        nativeAdView.setNativeAd(ad.nativeAd)
        addView(nativeAdView)
    }

    /**
     * Probes the classpath by reflection; ClassNotFoundException means MediaView is missing, and
     * the caller falls back to showImage.
     */
    private fun hasMediaViewClass(): Boolean {
        return try {
            Class.forName("com.google.android.gms.ads.nativead.MediaView")
            true
        } catch (ex: ClassNotFoundException) {
            false
        }
    }

    fun renderAdiveryNativeAd() {
        // The safe cast returns early for anything that is not an AdiveryNativeAd.
        val ad = nativeAd as AdiveryNativeAd? ?: return
        ViewTracker.track(this, 1000, 0.9f, AdiveryViewListener(ad, this))

        // These !! rely on bindViews rejecting layouts without a headline or call-to-action, and
        // on renderAd returning when callToActionView is null.
        headlineView!!.text = ad.headline
        AdLogger.logDebug("headline is not null")

        callToActionView!!.text = ad.callToAction
        AdLogger.logDebug("cta is not null")

        // A tap on the call-to-action only records the click on the ad.
        callToActionView!!.setOnClickListener { onAdiveryClick(ad, it) }

        setTextOrHide(descriptionView, ad.description ?: "")
        AdLogger.logDebug("setting description")

        setTextOrHide(advertiserView, ad.advertiser ?: "")
        AdLogger.logDebug("setting advertiser")

        setImageOrHide(iconView, ad.icon)
        AdLogger.logDebug("setting icon")

        val mediaView = findViewById<MediaContainerView>(R.id.adivery_image)
        val secondaryIcon = ad.image

        mediaView?.showImage(secondaryIcon)
        AdLogger.logDebug("setting image")
    }

    private fun clearTracking() {

    }

    private fun untrackView() {
        ViewTracker.untrack(this)
    }

    /**
     * Null or empty text hides the view with GONE, so it takes no space; callers pass "" for
     * missing fields.
     */
    private fun setTextOrHide(view: TextView?, value: String?) {
        if (view == null) return

        if (TextUtils.isEmpty(value)) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = value
        }
    }

    /**
     * A null drawable hides the icon with GONE, in the same way that missing text is hidden.
     */
    private fun setImageOrHide(view: ImageView?, drawable: Drawable?) {
        if (view == null) return
        if (drawable == null) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.setImageDrawable(drawable)
        }
    }

    open fun setNativeAdLayout(@LayoutRes resId: Int) {
        // Removes the old children, including any AdMob NativeAdView, before inflating straight
        // into this container.
        removeAllViews()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(resId, this, true)
        bindViews()
    }

    open fun setNativeAdLayout(layout: ViewGroup) {
        removeAllViews()
        // The given layout becomes the container's only child.
        addView(layout)
        bindViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AdLogger.logDebug("on attach to window")

        val cta = callToActionView
        // The click handler is reinstalled only while the loader's object stream is still active
        // and the current ad is an Adivery ad; onCtaClick depends on that type.
        if (this::adRace.isInitialized &&
            adRace.objectStream.isActive() &&
            nativeAd is AdiveryNativeAd &&
            cta != null) {
            cta.setOnClickListener { onCtaClick(this, it) }
        }

        if (!adShown && pendingAdLoad) {
            AdLogger.logDebug("loading new ad")
            renderAd()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops visibility tracking and deactivates the stream, so a later reattach does not
        // reinstall the click handler.
        untrackView()
        clearTracking()
        AdLogger.logDebug("on detach to window")
        if (this::adRace.isInitialized) {
            adRace.objectStream.deactivate()
        }
    }

    companion object {
        fun onCtaClick(container: NativeAdContainer, view: View) {
            (container.nativeAd!! as AdiveryNativeAd).recordClick()
        }

        private fun onAdiveryClick(adiveryNativeAd: AdiveryNativeAd, view: View) {
            adiveryNativeAd.recordClick()
        }
    }

    /**
     * Renders the AdMob ad when the container is shown, and removes the container from ViewTracker
     * when tracking finishes.
     */
    class AdMobViewListener(
        private val adMobNativeAd: AdMobNativeAd,
        private val container: NativeAdContainer
    ) : ViewTracker.ViewTrackerListener {
        override fun onViewShown() {
            adMobNativeAd.render()
        }

        override fun onViewTrackingFinished() {
            ViewTracker.untrack(container)
        }
    }

    /**
     * Records an Adivery impression when the container is shown, and removes the container from
     * ViewTracker when tracking finishes.
     */
    class AdiveryViewListener(
        private val adiveryNativeAd: AdiveryNativeAd,
        private val container: NativeAdContainer
    ) : ViewTracker.ViewTrackerListener {
        override fun onViewShown() {
            adiveryNativeAd.recordImpression()
        }

        override fun onViewTrackingFinished() {
            ViewTracker.untrack(container)
        }
    }
}
