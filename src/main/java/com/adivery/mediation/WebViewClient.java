/*
 * Base WebView client that, after each resource load, injects a script wrapping
 * XMLHttpRequest.prototype.open. Calls to addresses outside two fixed prefixes are sent to the
 * proxy prefix, with the target in a redirect parameter. Subclasses call super.onLoadResource, so
 * this script is injected alongside theirs.
 */
package com.adivery.mediation;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class WebViewClient extends android.webkit.WebViewClient {

    /**
     * Unlike the subclasses' templates, this one has no format slots and adds no mediation name.
     * Its base prefix is hard-coded rather than taken from MEDIATION_URL, so changing that field
     * does not reach this script.
     */
    private String replaceXMLRequestJS = "(function (open) {XMLHttpRequest.prototype.open = function () {console.log(\"intercepted xml http request\",Array.prototype.slice.call(arguments));const baseUrl = \"https://mediation.example\";const proxyUrl = \"https://proxy-worker.example/\";const url = arguments[1];if (!url.startsWith(baseUrl) && !url.startsWith(proxyUrl)) {const newUrl =proxyUrl + \"?redirect=\" +encodeURIComponent(url);arguments[1] = newUrl;console.log(\"updated url: \" + newUrl);}return open.apply(this, arguments);};})(XMLHttpRequest.prototype.open);";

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
        // Injecting on every load stacks wrappers. Only the outermost rewrites, because inner ones
        // see an address already starting with the proxy prefix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(replaceXMLRequestJS, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        }
    }
}
