// Stand-in for the OkHttp copy bundled in the Mintegral SDK (not shipped): just what the library's MBHttpClient uses.
package com.mbridge.msdk.thrid.okhttp;

/** A call only carries its request; nothing is sent. */
public class OkHttpClient {
    public OkHttpClient() {
    }

    public OkHttpClient(Builder builder) {
    }

    public Call newCall(Request request) {
        return () -> request;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        public Builder(OkHttpClient client) {
        }

        public OkHttpClient build() {
            return new OkHttpClient(this);
        }
    }
}
