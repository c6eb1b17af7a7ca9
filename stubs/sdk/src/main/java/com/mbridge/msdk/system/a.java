// Stand-in for the Mintegral (MBridge) SDK (not shipped): just enough for the library's adapter to run.
package com.mbridge.msdk.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.HashMap;
import java.util.Map;

public class a implements MBridgeSDK {
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    @Override
    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> config = new HashMap<>();
        config.put("appId", appId);
        config.put("appKey", appKey);
        return config;
    }

    /** Succeeds when the configuration holds a non-empty app id and app key. */
    @Override
    public void init(Map<String, String> config, Context context, SDKInitStatusListener listener) {
        String appId = config == null ? null : config.get("appId");
        String appKey = config == null ? null : config.get("appKey");
        boolean ok = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        if (ok) initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (ok) listener.onInitSuccess();
            else listener.onInitFail("Mintegral: empty app id or app key");
        });
    }
}
