/*
 * Holds an AdMob native ad and its texts and drawables in mutable, nullable fields for subclasses
 * to render. The superclass is named in full because the imported NativeAd is the Google one.
 */
package com.adivery.sdk

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.nativead.NativeAd

abstract class AdMobNativeAd : com.adivery.sdk.NativeAd() {
    /**
     * Must be assigned before any read, otherwise reading throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nativeAd: NativeAd
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var advertiser: String? = null
    var icon: Drawable? = null
    var image: Drawable? = null
    abstract fun render()
}
