/*
 * A FrameLayout that holds one banner ad. The placement and size come from XML attributes or
 * setters, and loadAd passes them with the callback to Adivery.loadBannerAd. The callback's events
 * update the adLoaded and loading flags, swap the displayed child view and forward to the
 * BannerListener. Without XML attributes the size defaults to BANNER and no placement is set, so
 * loadAd does nothing until setPlacementId is called.
 */
package com.adivery.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A null context throws at construction because of the non-null assertion on the FrameLayout
 * argument.
 */
open class BannerAdView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : FrameLayout(context!!, attrs) {
    private var placementId: String? = null
    /**
     * Passed unchanged to Adivery.loadBannerAd on every loadAd call.
     */
    open var retryOnError: Boolean = true
    private var bannerListener: BannerListener? = null
    private var bannerSize: BannerSize? = null
    private var adLoaded: Boolean = false
    private var loading: Boolean = false

    /**
     * The callback is public and replaceable, and loadAd passes whichever instance is current when
     * it runs.
     */
    var callback: ViewAdCallback = object : ViewAdCallback() {
        override fun onAdLoadFailed(reason: String) {
            notifyError(reason)
            loading = false
        }

        override fun onAdShowFailed(reason: String) {
            notifyError(reason)
            loading = false
        }

        override fun onAdClicked() {
            // Clicks go through callOnClick, so they reach the BannerListener as onAdClicked.
            callOnClick()
        }

        override fun onViewLoaded(adView: View) {
            adLoaded = true
            loading = false
            // setAdView only posts the swap, so the listener is told the ad loaded before the ad
            // view is actually attached.
            setAdView(adView)
            notifyLoaded()
        }
    }

    init {
        readAttributes(attrs)
    }

    private fun setAdView(adView: View) {
        post { addAdView(adView) }
    }

    /**
     * Overrides View.callOnClick, so any programmatic click on the banner reports an ad click
     * instead of running normal click handling, and it always returns false.
     */
    override fun callOnClick(): Boolean {
        bannerListener?.onAdClicked()
        return false
    }

    open fun loadAd() {
        // If the placement or size is missing, the method returns silently and no error reaches
        // the listener.
        val placementId = placementId ?: return
        val bannerSize = bannerSize ?: return

        Adivery.loadBannerAd(context, placementId, bannerSize, callback, retryOnError)
    }

    open fun setBannerAdListener(listener: BannerListener) {
        bannerListener = listener
    }


    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    open fun setBannerSize(bannerSize: BannerSize) {
        this.bannerSize = bannerSize
    }

    fun notifyLoaded() {
        bannerListener?.onAdLoaded()
    }

    fun notifyError(reason: String) {
        bannerListener?.onError(reason)
    }

    fun addAdView(adView: View) {
        // Clearing earlier children first leaves exactly one ad view inside the banner after each
        // call.
        removeAllViews()
        addView(adView)
    }

    fun readAttributes(attrs: AttributeSet?) {
        if (attrs == null) {
            useDefaultSize()
            return
        }

        // Reads two styled attribute sets, and both are recycled in the finally block even when
        // bannerSizeFor throws.
        val typed1 = context.theme.obtainStyledAttributes(attrs, R.styleable.AdiveryBannerAdView, 0, 0)
        val typed2 = context.theme.obtainStyledAttributes(attrs, R.styleable.Ad, 0, 0)

        try {
            // A missing banner_size falls back to BANNER (code 0), while an unrecognized code
            // makes bannerSizeFor throw.
            bannerSize = bannerSizeFor(typed1.getInteger(R.styleable.AdiveryBannerAdView_banner_size, BANNER_SIZE_TYPE_BANNER))
            placementId = typed2.getString(R.styleable.Ad_placement_id)
        } finally {
            typed1.recycle()
            typed2.recycle()
        }
    }

    /**
     * Maps codes 0 to 3 onto the four BannerSize values, so 3 gives SMART_BANNER and 4 throws
     * AdException.
     */
    fun bannerSizeFor(type: Int): BannerSize {
        return when (type) {
            BANNER_SIZE_TYPE_BANNER -> BannerSize.BANNER
            BANNER_SIZE_TYPE_LARGE_BANNER -> BannerSize.LARGE_BANNER
            BANNER_SIZE_TYPE_MEDIUM_RECTANGLE -> BannerSize.MEDIUM_RECTANGLE
            BANNER_SIZE_TYPE_SMART -> BannerSize.SMART_BANNER
            else -> throw AdException("banner type is invalid")
        }
    }

    /**
     * Integer codes accepted in the banner_size attribute.
     */
    companion object BannerAdViewCompanion {
        private const val BANNER_SIZE_TYPE_BANNER = 0
        private const val BANNER_SIZE_TYPE_LARGE_BANNER = 1
        private const val BANNER_SIZE_TYPE_MEDIUM_RECTANGLE = 2
        private const val BANNER_SIZE_TYPE_SMART = 3
    }


    fun useDefaultSize() {
        bannerSize = BannerSize.BANNER
    }


}
