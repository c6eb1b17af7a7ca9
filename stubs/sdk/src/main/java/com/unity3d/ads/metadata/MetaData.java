// Stand-in for the Unity Ads SDK (not shipped): just enough for the library's adapter to run.
package com.unity3d.ads.metadata;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> entries = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        entries.put(key, value);
    }

    public void commit() {
        // Nothing in the stand-in reads the committed values.
    }
}
