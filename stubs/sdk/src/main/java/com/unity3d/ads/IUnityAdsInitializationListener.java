// Stand-in for the Unity Ads SDK (not shipped): just enough for the library's adapter to run.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
