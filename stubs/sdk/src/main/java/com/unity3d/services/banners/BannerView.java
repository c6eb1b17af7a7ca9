// Stand-in for the Unity Ads SDK (not shipped): just enough for the library's adapter to run.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.unity3d.ads.UnityAds;

/**
 * In this stub, load fetches nothing: it only checks that Unity Ads is initialized and the
 * placement id is non-empty, then posts the result; the size argument is ignored.
 */
public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerClick(BannerView bannerView);

        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;
    private volatile IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public IListener getListener() {
        return listener;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        String error = !UnityAds.isInitialized() ? "Unity Ads is not initialized"
                : placementId == null || placementId.isEmpty() ? "Unity Ads: empty placement id" : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            IListener current = listener;
            if (current == null) return;
            if (error == null) current.onBannerLoaded(this);
            else current.onBannerFailedToLoad(this, new BannerErrorInfo(error));
        });
    }
}
