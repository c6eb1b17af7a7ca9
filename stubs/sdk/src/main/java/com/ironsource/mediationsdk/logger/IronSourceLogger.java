// Stand-in for the IronSource SDK (not shipped): just enough for the library's adapter to run.
package com.ironsource.mediationsdk.logger;

public final class IronSourceLogger {
    public enum IronSourceTag { API }

    private IronSourceLogger() {
    }
}
