// Stand-in for the Google Mobile Ads SDK (not shipped): just the native-ad classes the library renders with.
package com.google.android.gms.ads;

public interface MediaContent {
}
