// Stand-in for the Chartboost SDK (not shipped): just enough for the library's adapter to run.
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    public enum Level { NONE, ALL }

    private CBLogging() {
    }
}
