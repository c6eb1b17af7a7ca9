package com.adivery.sdk.plugins.unity;

import android.app.Application;
import android.content.Context;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.h1;

/**
 * Every method except isLoaded wraps its work in a Runnable handed to h1.b. The parameters are
 * final because the anonymous Runnables capture them.
 */
public class AdiveryUnity {

    public static void configure(final Application application, final String appId) {
        h1.b(new Runnable() {
            @Override
            public void run() {
                Adivery.a(application, appId);
            }
        });

    }

    public static void prepareInterstitialAd(final Context context, final String placementId) {
        h1.b(new Runnable() {

            @Override
            public void run() {
                Adivery.a(context, placementId);
            }
        });
    }

    public static void prepareRewardedAd(final Context context, final String placementId) {
        h1.b(new Runnable() {
            @Override
            public void run() {
                Adivery.b(context, placementId);
            }
        });
    }

    public static void showAd(final String placementId) {
        h1.b(new Runnable() {
            @Override
            public void run() {
                Adivery.d(placementId);
            }
        });
    }

    /**
     * Not passed through h1.b: the boolean comes straight back from Adivery.a on the calling
     * thread.
     */
    public static boolean isLoaded(final String placementId) {
        return Adivery.a(placementId);
    }

    public static void setUserId(final String userId){
        h1.b(new Runnable() {
            @Override
            public void run() {
                Adivery.c(userId);
            }
        });
    }

    public static void setLoggingEnabled(final boolean enabled) {
        h1.b(new Runnable() {
            @Override
            public void run() {
                Adivery.a(enabled);
            }
        });
    }
}
