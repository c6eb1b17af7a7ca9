// Stand-in for the OkHttp copy bundled in the Mintegral SDK (not shipped): just what the library's MBHttpClient uses.
package com.mbridge.msdk.thrid.okhttp;

public final class Request {
    private final HttpUrl url;

    private Request(Builder builder) {
        url = builder.url;
    }

    public HttpUrl url() {
        return url;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private HttpUrl url;

        public Builder() {
        }

        private Builder(Request request) {
            url = request.url;
        }

        public Builder url(String url) {
            this.url = new HttpUrl(url);
            return this;
        }

        public Request build() {
            if (url == null) throw new IllegalStateException("url == null");
            return new Request(this);
        }
    }
}
