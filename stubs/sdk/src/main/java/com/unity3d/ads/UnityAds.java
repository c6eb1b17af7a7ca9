// Stand-in for the Unity Ads SDK (not shipped): just enough for the library's adapter to run.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsInitializationError { INVALID_ARGUMENT }
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INVALID_ARGUMENT }
    public enum UnityAdsShowError { NOT_READY }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static volatile boolean initialized;
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<>());
    private static volatile String shownPlacement;
    private static volatile IUnityAdsShowListener shownListener;
    private static volatile boolean skipped;

    private UnityAds() {
    }

    public static void setDebugMode(boolean debugMode) {
        // Accepted; the stand-in does not log.
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        boolean ok = gameId != null && !gameId.isEmpty();
        if (ok) initialized = true;
        post(() -> {
            if (listener == null) return;
            if (ok) listener.onInitializationComplete();
            else listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Unity Ads: empty game id");
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        boolean emptyId = placementId == null || placementId.isEmpty();
        boolean ok = initialized && !emptyId;
        if (ok) loaded.add(placementId);
        post(() -> {
            if (listener == null) return;
            if (ok) listener.onUnityAdsAdLoaded(placementId);
            else if (!initialized) listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
            else listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Unity Ads: empty placement id");
        });
    }

    /** Plays the ad loaded for the placement once; the completion is posted from the start event. */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        if (!loaded.remove(placementId)) {
            post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Unity Ads: no ad loaded for " + placementId));
            return;
        }
        shownPlacement = placementId;
        shownListener = listener;
        skipped = false;
        post(() -> {
            listener.onUnityAdsShowStart(placementId);
            post(() -> listener.onUnityAdsShowComplete(placementId,
                    skipped ? UnityAdsShowCompletionState.SKIPPED : UnityAdsShowCompletionState.COMPLETED));
        });
    }

    /** Test hook: a user click on the ad last shown (between start and complete if called right after show). */
    public static void simulateClick() {
        IUnityAdsShowListener listener = shownListener;
        String placementId = shownPlacement;
        if (listener != null) post(() -> listener.onUnityAdsShowClick(placementId));
    }

    /** Test hook: the user skips the ad last shown (if called right after show, before it completes). */
    public static void simulateSkip() {
        skipped = true;
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
