package com.adivery.mediation;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class AdcolonyWebViewClient extends WebViewClient {

    private final  String replaceXMLRequestJS = "(function (open) {XMLHttpRequest.prototype.open = function () {console.log(\"intercepted xml http request\",Array.prototype.slice.call(arguments));const baseUrl = \"%s\";const url = arguments[1];if (!url.startsWith(baseUrl)) {const newUrl =baseUrl + \"?redirect=\" +encodeURIComponent(url) + \"&mediation=%s\";arguments[1] = newUrl;}return open.apply(this, arguments);};})(XMLHttpRequest.prototype.open);";

    public String getReplaceXMLRequestJS() {
        return String.format(replaceXMLRequestJS, URL.MEDIATION_URL,"Adcolony");
    }

    /**
     * Notify the host application of a resource request and allow the
     * application to return the data.  If the return value is {@code null}, the
     * WebView will continue to load the resource as usual.  Otherwise, the
     * return response and data will be used.
     * <p>
     * This callback is invoked for a variety of URL schemes (e.g., http(s):,
     * data:, file:, etc.), not only those schemes which send requests over
     * the network. This is not called for 'javascript:' or 'about:blank'
     * schemes. To receive notifications for these special cases, use
     * {@link #shouldOverrideUrlLoading(WebView, String)} instead.
     * <p>
     * A given request for a resource may result in multiple calls to this
     * callback, if the server sends a redirect. It is safe to do the above
     * for different resource requests, and the elements for which it will
     * be called can be thought of as "the complete set of HTTP requests
     * that the webview makes, re-routed through this callback".
     * <p>
     * For caveats regarding the use of this method, please see
     * {@link #shouldOverrideUrlLoading(WebView, WebResourceRequest)}.
     *
     * <p class="note"><b>Note:</b> The default behavior will return {@code null},
     * treating the request as if it wasn't intercepted. Note that the default behavior
     * is different from that of {@link android.webkit.WebChromeClient WebChromeClient}.
     *
     * @param view    The {@link WebView} that is initiating the callback.
     * @param request Object containing the details of the request.
     * @return A {@link WebResourceResponse} containing the response data,
     * or {@code null} if the WebView should continue to load the
     * resource as usual.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Notify the host application of a resource request and allow the
     * application to return the data.  If the return value is {@code null}, the
     * WebView will continue to load the resource as usual.  Otherwise, the
     * return response and data will be used.
     * <p>
     * This callback is invoked for a variety of URL schemes (e.g., http(s):,
     * data:, file:, etc.), not only those schemes which send requests over
     * the network. This is not called for 'javascript:' or 'about:blank'
     * schemes. To receive notifications for these special cases, use
     * {@link #shouldOverrideUrlLoading(WebView, String)} instead.
     * <p>
     * Note: This method is called on a thread other than the UI thread so
     * clients should exercise caution when accessing private data
     * or the view system.
     *
     * @param view The {@link WebView} that is requesting the resource.
     * @param url  The raw url of the resource.
     * @return A {@link WebResourceResponse} containing the response data,
     * or {@code null} if the WebView should continue to load the
     * resource as usual.
     */
    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Notify the host application that the {@link WebView} will load the
     * resource specified by the given url.
     *
     * <p class="note"><b>Note:</b> App integrations that wish to retrieve every
     * resource from the WebView may be better off using the
     * {@link #shouldInterceptRequest(WebView, WebResourceRequest)} callback,
     * since there are no guarantees that this callback will be called
     * for every resource.
     *
     * @param view The {@link WebView} that is initiating the callback.
     * @param url  The url of the resource the WebView will load.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(getReplaceXMLRequestJS(), value -> {

            });
        }
    }
}
