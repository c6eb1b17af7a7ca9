/*
 * OkHttp client whose newCall swaps each request's URL for the one MBridgeURL builds from it, so
 * rerouting follows MBridgeURL.useProxy.
 */
package com.adivery.mediation;

import com.mbridge.msdk.thrid.okhttp.Call;
import com.mbridge.msdk.thrid.okhttp.OkHttpClient;
import com.mbridge.msdk.thrid.okhttp.Request;

import java.net.MalformedURLException;

public class MBHttpClient extends OkHttpClient {
    public MBHttpClient() {
    }

    public MBHttpClient(Builder builder) {
        super(builder);
    }

    @Override
    public Call newCall(Request request) {
        try {
            return super.newCall(request.newBuilder().url(new MBridgeURL(request.url().toString()).toString()).build());

        } catch (MalformedURLException e) {
            // A URL that java.net.URL cannot parse keeps its request unchanged rather than failing
            // the call.
            return super.newCall(request);
        }
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }
}
