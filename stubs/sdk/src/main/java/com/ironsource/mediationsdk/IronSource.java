// Stand-in for the IronSource SDK (not shipped): just enough for the library's adapter to run.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import java.util.function.Consumer;

/**
 * Events go to the listener installed when they are delivered. A rewarded video is fetched after
 * init and whenever a listener is installed while none is available.
 */
public final class IronSource {
    private static final int NOT_INITIALIZED = 1;
    private static final int NO_AD = 2;
    private static final Placement PLACEMENT = new Placement("DefaultRewardedVideo");

    private static volatile boolean initialized;
    private static volatile LogListener logListener;
    private static volatile InterstitialListener interstitialListener;
    private static volatile RewardedVideoListener rewardedListener;
    private static volatile boolean interstitialReady;
    private static volatile boolean rewardedAvailable;
    private static volatile Boolean lastShownRewarded;

    private IronSource() {
    }

    /** An empty app key leaves the SDK uninitialized (there is no init-failure event). */
    public static void init(Activity activity, String appKey) {
        if (appKey == null || appKey.isEmpty()) {
            log("init failed: empty app key", 3);
            return;
        }
        initialized = true;
        log("initialized with app key " + appKey, 1);
        fetchRewardedVideo();
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        boolean ok = initialized;
        interstitialReady = ok;
        toInterstitial(l -> {
            if (ok) l.onInterstitialAdReady();
            else l.onInterstitialAdLoadFailed(new IronSourceError(NOT_INITIALIZED, "IronSource is not initialized"));
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** Plays the ready interstitial once; the close is posted from the open event. */
    public static void showInterstitial() {
        if (!interstitialReady) {
            toInterstitial(l -> l.onInterstitialAdShowFailed(new IronSourceError(NO_AD, "No interstitial ad to show")));
            return;
        }
        interstitialReady = false;
        lastShownRewarded = false;
        toInterstitial(l -> {
            l.onInterstitialAdOpened();
            l.onInterstitialAdShowSucceeded();
            toInterstitial(InterstitialListener::onInterstitialAdClosed);
        });
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedListener = listener;
        if (listener != null && !rewardedAvailable) fetchRewardedVideo();
    }

    public static void removeRewardedVideoListener() {
        rewardedListener = null;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedAvailable;
    }

    /** Plays the available rewarded video once; reward and close are posted from the open event. */
    public static void showRewardedVideo() {
        if (!rewardedAvailable) {
            toRewarded(l -> l.onRewardedVideoAdShowFailed(new IronSourceError(NO_AD, "No rewarded video to show")));
            return;
        }
        rewardedAvailable = false;
        lastShownRewarded = true;
        toRewarded(l -> {
            l.onRewardedVideoAdOpened();
            toRewarded(l2 -> {
                l2.onRewardedVideoAdRewarded(PLACEMENT);
                l2.onRewardedVideoAdClosed();
            });
        });
    }

    /** Test hook: a user click on the ad last shown (before its close if called right after show). */
    public static void simulateClick() {
        Boolean rewarded = lastShownRewarded;
        if (rewarded == null) return;
        if (rewarded) toRewarded(l -> l.onRewardedVideoAdClicked(PLACEMENT));
        else toInterstitial(InterstitialListener::onInterstitialAdClicked);
    }

    /** Available when initialized; the listener hears the outcome unless a video already was available. */
    private static void fetchRewardedVideo() {
        post(() -> {
            if (rewardedAvailable) return;
            rewardedAvailable = initialized;
            RewardedVideoListener current = rewardedListener;
            if (current != null) current.onRewardedVideoAvailabilityChanged(rewardedAvailable);
        });
    }

    private static void log(String message, int level) {
        LogListener current = logListener;
        if (current != null) current.onLog(IronSourceTag.API, message, level);
    }

    private static void toInterstitial(Consumer<InterstitialListener> event) {
        post(() -> {
            InterstitialListener current = interstitialListener;
            if (current != null) event.accept(current);
        });
    }

    private static void toRewarded(Consumer<RewardedVideoListener> event) {
        post(() -> {
            RewardedVideoListener current = rewardedListener;
            if (current != null) event.accept(current);
        });
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
