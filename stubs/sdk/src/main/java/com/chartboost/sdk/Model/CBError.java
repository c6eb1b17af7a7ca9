// Stand-in for the Chartboost SDK (not shipped): just enough for the library's adapter to run.
package com.chartboost.sdk.Model;

public final class CBError {
    /** The name is the failure message the adapter passes on. */
    public enum CBImpressionError { SESSION_NOT_STARTED, INVALID_LOCATION }

    private CBError() {
    }
}
