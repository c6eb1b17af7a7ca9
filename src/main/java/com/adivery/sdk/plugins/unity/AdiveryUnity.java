/*
 * Static entry points that forward SDK setup, ad loading, ad showing and settings calls to
 * Adivery, one method per Adivery call, with each argument passed through unchanged. Only isLoaded
 * returns a value. The other methods are void, so a caller learns nothing from them directly.
 */
package com.adivery.sdk.plugins.unity;

import android.app.Application;
import android.content.Context;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdUtils;

/**
 * Every method except isLoaded runs its work on the main thread through AdUtils. The parameters are
 * final because the anonymous Runnables capture them.
 */
public class AdiveryUnity {

    /**
     * Application and appId go to Adivery.configure as given, and no check for null or empty
     * values is made here.
     */
    public static void configure(final Application application, final String appId) {
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Adivery.configure(application, appId);
            }
        });

    }

    /**
     * Differs from prepareRewardedAd only in the Adivery method it calls.
     */
    public static void prepareInterstitialAd(final Context context, final String placementId) {
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Adivery.prepareInterstitialAd(context, placementId);
            }
        });
    }

    public static void prepareRewardedAd(final Context context, final String placementId) {
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Adivery.prepareRewardedAd(context, placementId);
            }
        });
    }

    /**
     * Takes no Context, unlike the prepare methods, only the placement ID.
     */
    public static void showAd(final String placementId) {
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Adivery.showAd(placementId);
            }
        });
    }

    /**
     * Not passed to the main thread: the boolean comes straight back from Adivery.isLoaded on the calling
     * thread.
     */
    public static boolean isLoaded(final String placementId) {
        return Adivery.isLoaded(placementId);
    }

    /**
     * userId is passed on as given, null included.
     */
    public static void setUserId(final String userId){
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Adivery.setUserId(userId);
            }
        });
    }

    /**
     * The boolean is captured by value when the Runnable is created, so the value at call time is
     * what reaches Adivery.
     */
    public static void setLoggingEnabled(final boolean enabled) {
        AdUtils.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Adivery.setLoggingEnabled(enabled);
            }
        });
    }
}
