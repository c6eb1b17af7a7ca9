// Stand-in for the Mintegral (MBridge) SDK (not shipped): just enough for the library's adapter to run.
package com.mbridge.msdk.out;

import com.mbridge.msdk.system.a;

public final class MBridgeSDKFactory {
    private static final a SDK = new a();

    private MBridgeSDKFactory() {
    }

    public static a getMBridgeSDK() {
        return SDK;
    }
}
