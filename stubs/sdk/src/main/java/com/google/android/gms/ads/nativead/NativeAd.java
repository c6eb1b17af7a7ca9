// Stand-in for the Google Mobile Ads SDK (not shipped): just the native-ad classes the library renders with.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    public abstract MediaContent getMediaContent();
}
