/*
 * Frame layout that shows one piece of ad media at a time. Each successful show call removes
 * earlier children, makes the container visible and adds either a MediaView bound to the given
 * MediaContent or a full-size, center-cropped ImageView. It returns the new view so callers can
 * configure it further.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.MediaView

open class MediaContainerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    open fun showMediaView(mediaContent: MediaContent?): MediaView {
        removeAllViews()
        visibility = VISIBLE

        val mediaView = MediaView(context)
        mediaView.setMediaContent(mediaContent)
        addView(mediaView)

        return mediaView
    }

    open fun showImage(image: Drawable?): ImageView? {
        // A null drawable hides the container and returns null without removing existing children,
        // so an earlier view stays attached but invisible.
        if (image == null) {
            visibility = GONE
            return null
        }

        removeAllViews()
        visibility = VISIBLE

        val imageView = ImageView(context)
        imageView.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(image)
        addView(imageView)

        return imageView
    }

}
