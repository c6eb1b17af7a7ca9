/*
 * Checks how mediated network traffic is rerouted. While a network's static useProxy flag is on,
 * its URL subclass rewrites a URL to the mediation address, with the original in redirect and the
 * network's name in mediation. The Mintegral HTTP client applies the same rewrite, and each
 * WebViewClient injects a script that rewrites XMLHttpRequest.open. Each adapter's initialize sets
 * its flag from the network's local setting. The flags are global, so proxy sets all four at once,
 * and the After method turns them all off.
 */
package com.adivery.sdk

import android.net.Uri
import android.webkit.WebView
import com.adivery.mediation.ChartboostURL
import com.adivery.mediation.ChartboostWebViewClient
import com.adivery.mediation.ISURL
import com.adivery.mediation.ISWebViewClient
import com.adivery.mediation.MBHttpClient
import com.adivery.mediation.MBridgeURL
import com.adivery.mediation.MBridgeWebViewClient
import com.adivery.mediation.URL
import com.adivery.mediation.UnityAdsURL
import com.adivery.mediation.UnityAdsWebViewClient
import com.adivery.mediation.WebViewClient
import com.adivery.stubserver.AdServer
import com.mbridge.msdk.thrid.okhttp.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.mozilla.javascript.Context as Js

@RunWith(RobolectricTestRunner::class)
class MediationProxyTest {
    /**
     * The URL has a query, so the tests can check that redirect carries the whole string
     * unchanged.
     */
    private val original = "https://ads.network.example/v1/load?id=7"
    /**
     * Maps each network's mediation name to its URL constructor that takes a spec.
     */
    private val urls = mapOf<String, (String) -> URL>(
        "UnityAds" to ::UnityAdsURL, "Mintegral" to ::MBridgeURL, "Chartboost" to ::ChartboostURL, "Iron-source" to ::ISURL
    )

    // Turns on the proxy flag of the network with this mediation name only.
    private fun proxy(name: String?) {
        // Any name that is not one of the four, such as null or "all", turns every flag off.
        UnityAdsURL.useProxy = name == "UnityAds"
        MBridgeURL.useProxy = name == "Mintegral"
        ChartboostURL.useProxy = name == "Chartboost"
        ISURL.useProxy = name == "Iron-source"
    }

    private fun assertRouted(url: String, name: String) {
        val routed = Uri.parse(url)
        // Scheme and authority must together equal MEDIATION_URL, so that constant carries no
        // path.
        assertEquals(URL.MEDIATION_URL, "${routed.scheme}://${routed.authority}")
        assertEquals(original, routed.getQueryParameter("redirect"))
        assertEquals(name, routed.getQueryParameter("mediation"))
    }

    @After
    fun asTheStandInConfigures() = proxy(null)

    @Test
    fun aNetworksUrlGoesThroughTheMediationUrlWhileItsFlagIsOn() {
        for ((name, url) in urls) {
            proxy(name)
            assertRouted(url(original).toString(), name)
            // A URL already on the mediation address is left as it is, with no second redirect.
            assertEquals("${URL.MEDIATION_URL}/x?y=1", url("${URL.MEDIATION_URL}/x?y=1").toString())
            proxy(null)
            // With the flag off, the URL comes back unchanged.
            assertEquals(original, url(original).toString())
        }
        // A spec relative to a context is routed as the whole URL it names.
        proxy("UnityAds")
        assertRouted(UnityAdsURL(java.net.URL("https://ads.network.example/v1/"), "load?id=7").toString(), "UnityAds")
    }

    @Test
    fun aUrlMadeFromItsPartsAnswersThem() {
        val url = MBridgeURL("https", "cdn.example", "/a.js")
        assertEquals(listOf("https", "cdn.example", "/a.js"), listOf(url.protocol, url.host, url.path))
    }

    @Test
    fun mintegralsHttpCallGoesToTheRewrittenUrl() {
        proxy("Mintegral")
        // Only the request the call was built with is read back; the call is never executed.
        val call = MBHttpClient().newCall(Request.Builder().url(original).build())
        assertRouted(call.request().url().toString(), "Mintegral")
    }

    // Runs the script on a page twice, as two loaded resources inject it, then opens a request there.
    private fun openOnPage(script: String, url: String): String {
        // Rhino binds a Context to the current thread, so each enter is paired with an exit in
        // finally.
        val js = Js.enter()
        try {
            val page = js.initStandardObjects()
            // The page defines a console with a no-op log and an XMLHttpRequest whose open stores
            // the URL, so the injected script has an open to wrap and the result can be read as
            // r.url.
            js.evaluateString(page, "var console = {log: function () {}}; function XMLHttpRequest() {}" +
                "XMLHttpRequest.prototype.open = function (method, url) { this.url = url; };", "page", 1, null)
            // If each run wrapped open again, the second run would redirect an already redirected
            // URL; the assertion needs exactly one redirect.
            repeat(2) { js.evaluateString(page, script, "client", 1, null) }
            // The result is the URL that open finally stored after passing through the script's
            // wrapping.
            return js.evaluateString(page, "var r = new XMLHttpRequest(); r.open('GET', '$url'); r.url", "page", 1, null).toString()
        } finally {
            Js.exit()
        }
    }

    @Test
    fun aWebViewClientInjectsTheRewritingScriptOnEachResource() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        // Mintegral's web client reports the name MBridge, unlike its URL class, which uses
        // Mintegral. The base WebViewClient maps to null: its script sends to a separate proxy
        // host and adds no mediation parameter.
        val clients = mapOf(
            UnityAdsWebViewClient() to "UnityAds", MBridgeWebViewClient() to "MBridge",
            ChartboostWebViewClient() to "Chartboost", ISWebViewClient() to "Iron-source", WebViewClient() to null
        )
        // A request with parameters of its own and a fragment is redirected once, whole.
        val request = "https://ads.network.example/v1/load?id=7&size=2#top"
        for ((client, name) in clients) {
            webView.webViewClient = client
            // Loading one resource makes the client evaluate its script, and the shadow keeps that
            // script as lastEvaluatedJavascript.
            shadowOf(webView).webViewClient.onLoadResource(webView, "https://ads.network.example/ad.js")
            val routed = Uri.parse(openOnPage(shadowOf(webView).lastEvaluatedJavascript, request))
            val proxy = if (name == null) "https://proxy-worker.example" else URL.MEDIATION_URL
            // The expected parts are the proxy's scheme and host, the full request (its own query
            // and #top fragment included) as redirect, and the network name.
            assertEquals(listOf(proxy, request, name),
                listOf("${routed.scheme}://${routed.authority}", routed.getQueryParameter("redirect"), routed.getQueryParameter("mediation")))
        }
    }

    @Test
    fun anAdaptersStartSetsItsFlagFromTheNetworksLocalSetting() {
        // initialize reads the application from the sdk, so it is set before any adapter starts.
        val sdk = AdiverySdk().apply { application = RuntimeEnvironment.getApplication() }
        val json = AdServer::class.java.getResource("/adserver/installation.json")!!.readText()
        // Network settings, keyed by id, come from the installation response file the test server
        // uses.
        val networks = InstallationClient.InstallationConfig(JSONObject(json)).networks.associateBy { it!!.id }
        val adapters = mapOf<AdAdapter, () -> Boolean>(
            UnityAdsNetwork() to { UnityAdsURL.useProxy }, MintegralAdapter() to { MBridgeURL.useProxy },
            ChartboostAdapter() to { ChartboostURL.useProxy }, IronSourceNetwork() to { ISURL.useProxy }
        )
        for ((adapter, flag) in adapters) {
            // Each adapter's key is also its network's id in that file.
            val params = networks[adapter.key]!!.data
            // "all" matches no name, so every flag starts off, and the settings as read from the
            // file must leave it off.
            proxy("all")
            adapter.initialize(sdk, params, false)
            assertEquals(adapter.key, false, flag())
            // local is set to true in the type the file uses for it, either Boolean or the string
            // "true", so each adapter is tried with its own settings' form.
            val on: Any = if (params.get("local") is Boolean) true else "true"
            // The copy made through toString leaves the params read from the file with their own
            // local value.
            adapter.initialize(sdk, JSONObject(params.toString()).put("local", on), false)
            assertEquals(adapter.key, true, flag())
        }
    }
}
