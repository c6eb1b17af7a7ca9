// Stand-in for the Unity Ads SDK (not shipped): just enough for the library's adapter to run.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
