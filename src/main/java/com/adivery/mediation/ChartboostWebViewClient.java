/*
 * Reroutes XMLHttpRequest traffic of pages shown in a WebView through the mediation endpoint,
 * tagging each rerouted call with the Chartboost name. After every resource load, onLoadResource
 * injects a script that wraps XMLHttpRequest.prototype.open. The shouldInterceptRequest overrides
 * change nothing, so other loads go out unmodified.
 */
package com.adivery.mediation;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class ChartboostWebViewClient extends WebViewClient {

    private final  String replaceXMLRequestJS = "(function (open) {XMLHttpRequest.prototype.open = function () {console.log(\"intercepted xml http request\",Array.prototype.slice.call(arguments));const baseUrl = \"%s\";const url = arguments[1];if (!url.startsWith(baseUrl)) {const newUrl =baseUrl + \"?redirect=\" +encodeURIComponent(url) + \"&mediation=%s\";arguments[1] = newUrl;}return open.apply(this, arguments);};})(XMLHttpRequest.prototype.open);";

    /**
     * Fills the two %s slots with MEDIATION_URL, read at each call, and the network name. Any
     * literal % added to the template must be written %%, since it passes through String.format.
     */
    public String getReplaceXMLRequestJS() {
        return String.format(replaceXMLRequestJS, URL.MEDIATION_URL, "Chartboost");
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(getReplaceXMLRequestJS(), value -> {

            });
        }
    }
}
