// Stand-in for the OkHttp copy bundled in the Mintegral SDK (not shipped): just what the library's MBHttpClient uses.
package com.mbridge.msdk.thrid.okhttp;

public interface Call {
    Request request();
}
