// Stand-in for the Google Mobile Ads SDK (not shipped): just the native-ad classes the library renders with.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Holds the asset views the app registers and the ad they show. */
public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View callToActionView;
    private View bodyView;
    private View advertiserView;
    private View iconView;
    private View imageView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getImageView() {
        return imageView;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    /**
     * In this stub the ad is only stored. In the Google Mobile Ads SDK, setNativeAd registers the
     * ad with the view so that its asset views report clicks and impressions.
     */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }
}
