// Stand-in for the Mintegral (MBridge) SDK (not shipped): just enough for the library's adapter to run.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.system.a;
import java.util.function.Consumer;

public class MBRewardVideoHandler {
    private static volatile MBRewardVideoHandler shown;

    private final MBridgeIds ids;
    private volatile RewardVideoListener listener;
    private volatile boolean ready;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    /** Succeeds when the SDK was initialized and the unit id is not empty. */
    public void load() {
        String unitId = ids.getUnitId();
        String error = !a.isInitialized() ? "Mintegral SDK is not initialized"
                : unitId == null || unitId.isEmpty() ? "Mintegral: empty unit id" : null;
        ready = error == null;
        deliver(l -> {
            if (error != null) {
                l.onVideoLoadFail(ids, error);
                return;
            }
            l.onLoadSuccess(ids);
            l.onVideoLoadSuccess(ids);
        });
    }

    /** Plays the loaded ad once; the close is posted from the show event. */
    public void show() {
        if (!ready) {
            deliver(l -> l.onShowFail(ids, "Mintegral: no ad loaded for unit " + ids.getUnitId()));
            return;
        }
        ready = false;
        shown = this;
        deliver(l -> {
            l.onAdShow(ids);
            deliver(l2 -> l2.onAdClose(ids, new RewardInfo(true)));
        });
    }

    /** Test hook: a user click on the ad last shown (before its close if called right after show). */
    public static void simulateClick() {
        MBRewardVideoHandler handler = shown;
        if (handler != null) handler.deliver(l -> l.onVideoAdClicked(handler.ids));
    }

    private void deliver(Consumer<RewardVideoListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardVideoListener current = listener;
            if (current != null) event.accept(current);
        });
    }
}
