// Stand-in for the OkHttp copy bundled in the Mintegral SDK (not shipped): just what the library's MBHttpClient uses.
package com.mbridge.msdk.thrid.okhttp;

public final class HttpUrl {
    private final String url;

    HttpUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
