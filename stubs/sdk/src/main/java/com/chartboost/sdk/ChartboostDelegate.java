// Stand-in for the Chartboost SDK (not shipped): just enough for the library's adapter to run.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

/** Every event does nothing unless overridden. */
public abstract class ChartboostDelegate {
    public void didCacheRewardedVideo(String location) {
    }

    public void didFailToLoadRewardedVideo(String location, CBImpressionError error) {
    }

    public void didDisplayRewardedVideo(String location) {
    }

    public void didClickRewardedVideo(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didDismissRewardedVideo(String location) {
    }

    public void didCloseRewardedVideo(String location) {
    }
}
