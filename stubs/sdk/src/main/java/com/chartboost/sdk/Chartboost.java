// Stand-in for the Chartboost SDK (not shipped): just enough for the library's adapter to run.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError.CBImpressionError;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/** Events go to the delegate installed when they are delivered. */
public final class Chartboost {
    public enum CBPIDataUseConsent { UNKNOWN, NO_BEHAVIORAL, YES_BEHAVIORAL }

    private static final int REWARD = 1;
    private static volatile boolean started;
    private static volatile ChartboostDelegate delegate;
    private static final Set<String> cached = Collections.synchronizedSet(new HashSet<>());
    private static volatile String shownLocation;

    private Chartboost() {
    }

    /** Without an app id and signature the SDK stays unstarted (there is no init-failure event). */
    public static void startWithAppId(Context context, String appId, String appSignature) {
        if (appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty()) started = true;
    }

    // Settings the stand-in accepts and ignores.
    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }

    public static void setShouldPrefetchVideoContent(boolean prefetch) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate newDelegate) {
        delegate = newDelegate;
    }

    /** Succeeds when the SDK was started and the location is not empty. */
    public static void cacheRewardedVideo(String location) {
        CBImpressionError error = !started ? CBImpressionError.SESSION_NOT_STARTED
                : location == null || location.isEmpty() ? CBImpressionError.INVALID_LOCATION : null;
        if (error == null) cached.add(location);
        deliver(d -> {
            if (error == null) d.didCacheRewardedVideo(location);
            else d.didFailToLoadRewardedVideo(location, error);
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return cached.contains(location);
    }

    /** Plays the cached ad once (nothing happens when none is cached); the rest is posted from the display event. */
    public static void showRewardedVideo(String location) {
        if (!cached.remove(location)) return;
        shownLocation = location;
        deliver(d -> {
            d.didDisplayRewardedVideo(location);
            deliver(d2 -> {
                d2.didCompleteRewardedVideo(location, REWARD);
                d2.didCloseRewardedVideo(location);
            });
        });
    }

    /** Test hook: a user click on the ad last shown (before its completion if called right after show). */
    public static void simulateClick() {
        String location = shownLocation;
        if (location != null) deliver(d -> d.didClickRewardedVideo(location));
    }

    private static void deliver(Consumer<ChartboostDelegate> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ChartboostDelegate current = delegate;
            if (current != null) event.accept(current);
        });
    }
}
