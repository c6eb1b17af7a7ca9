// Stand-in for the IronSource SDK (not shipped): just enough for the library's adapter to run.
package com.ironsource.mediationsdk.logger;

public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
