// Stand-in for the Mintegral (MBridge) SDK (not shipped): just enough for the library's adapter to run.
package com.mbridge.msdk;

import android.content.Context;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.Map;

public interface MBridgeSDK {
    Map<String, String> getMBConfigurationMap(String appId, String appKey);

    void init(Map<String, String> config, Context context, SDKInitStatusListener listener);
}
