package com.adivery.sdk;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * A native ad of the ADIVERY network: its texts and images, and the impression and click it
 * reports. Related ads come with the same request.
 */
public abstract class AdiveryNativeAd extends NativeAd {
    private List<AdiveryNativeAd> relatedAds;

    public abstract String getHeadline();

    public abstract String getDescription();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();

    @Nullable
    public abstract Drawable getIcon();

    @Nullable
    public abstract Drawable getImage();

    public abstract void recordImpression();

    public abstract void recordClick();

    @Nullable
    public List<AdiveryNativeAd> getRelatedAds() {
        return relatedAds;
    }

    public void setRelatedAds(@Nullable List<AdiveryNativeAd> relatedAds) {
        this.relatedAds = relatedAds;
    }
}
