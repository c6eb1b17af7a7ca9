package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.adivery.sdk.AdObject
import com.adivery.sdk.AdUtils
import com.adivery.sdk.AdiveryAdListener
import com.adivery.sdk.AppIconResolver
import java.io.InputStream

/**
 * Shows the HTML page of an ad, serving its files from AdCache. The page clicks the ad with the
 * link adivery://click and closes it with adivery://close; other links open outside.
 */
class AdSandbox : WebView {
    private val adObject: AdObject<*>
    private val callback: Callback?
    private val iconResolver = AppIconResolver()
    private var loaded = false

    /**
     * Something that can close the ad.
     */
    interface Callback {
        fun dismiss()
    }

    /**
     * A banner: nothing closes it.
     */
    constructor(context: Context, adObject: AdObject<*>) : super(context) {
        this.adObject = adObject
        this.callback = null
        load()
    }

    /**
     * A full-screen ad, closed through callback. appIcon is served for appIconUrl.
     */
    constructor(
        activity: Activity,
        adObject: AdObject<*>,
        callback: Callback,
        appIconUrl: String?,
        appIcon: InputStream?
    ) : super(activity) {
        this.adObject = adObject
        this.callback = callback
        iconResolver.setAppIcon(appIconUrl, appIcon)
        load()
    }

    private fun load() {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return iconResolver.interceptUrl(url)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return iconResolver.resolveUri(request.url)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                when {
                    uri.scheme == "adivery" && uri.host == "click" -> onClick()
                    uri.scheme == "adivery" && uri.host == "close" -> callback?.dismiss()
                    else -> AdUtils.openUrl(context, url)
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (loaded) return
                loaded = true
                adObject.tracker.enqueueEvents("impression")
                (adObject.callback as? AdiveryAdListener)?.onAdShown()
            }
        }
        loadUrl(adObject.assets.optString("html"))
    }

    private fun onClick() {
        adObject.tracker.enqueueEvents("click")
        adObject.action.open(context)
        adObject.callback.onAdClicked()
    }

    /**
     * Goes back in the page history, or closes the ad when there is none.
     */
    fun onBackPressed() {
        if (canGoBack()) {
            goBack()
        } else {
            callback?.dismiss()
        }
    }
}
