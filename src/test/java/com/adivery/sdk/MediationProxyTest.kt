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
import com.adivery.stubserver.AdServer
import com.mbridge.msdk.thrid.okhttp.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediationProxyTest {
    private val original = "https://ads.network.example/v1/load?id=7"
    private val urls = mapOf<String, (String) -> URL>(
        "UnityAds" to ::UnityAdsURL, "Mintegral" to ::MBridgeURL, "Chartboost" to ::ChartboostURL, "Iron-source" to ::ISURL
    )

    // Turns on the proxy flag of the network with this mediation name only.
    private fun proxy(name: String?) {
        UnityAdsURL.useProxy = name == "UnityAds"
        MBridgeURL.useProxy = name == "Mintegral"
        ChartboostURL.useProxy = name == "Chartboost"
        ISURL.useProxy = name == "Iron-source"
    }

    private fun assertRouted(url: String, name: String) {
        val routed = Uri.parse(url)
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
            assertEquals("${URL.MEDIATION_URL}/x?y=1", url("${URL.MEDIATION_URL}/x?y=1").toString())
            proxy(null)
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
        val call = MBHttpClient().newCall(Request.Builder().url(original).build())
        assertRouted(call.request().url().toString(), "Mintegral")
    }

    @Test
    fun aWebViewClientInjectsTheRewritingScriptOnEachResource() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val clients = mapOf(
            UnityAdsWebViewClient() to "UnityAds", MBridgeWebViewClient() to "MBridge",
            ChartboostWebViewClient() to "Chartboost", ISWebViewClient() to "Iron-source"
        )
        for ((client, name) in clients) {
            webView.webViewClient = client
            shadowOf(webView).webViewClient.onLoadResource(webView, "https://ads.network.example/ad.js")
            val script = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(script, script.contains("const baseUrl = \"${URL.MEDIATION_URL}\"") && script.contains("&mediation=$name\""))
        }
    }

    @Test
    fun anAdaptersStartSetsItsFlagFromTheNetworksLocalSetting() {
        val sdk = AdiverySdk().apply { application = RuntimeEnvironment.getApplication() }
        val json = AdServer::class.java.getResource("/adserver/installation.json")!!.readText()
        val networks = InstallationClient.InstallationConfig(JSONObject(json)).networks.associateBy { it!!.id }
        val adapters = mapOf<AdAdapter, () -> Boolean>(
            UnityAdsAdapter2() to { UnityAdsURL.useProxy }, MintegralAdapter() to { MBridgeURL.useProxy },
            ChartboostAdapter() to { ChartboostURL.useProxy }, IronSourceNetwork() to { ISURL.useProxy }
        )
        for ((adapter, flag) in adapters) {
            val params = networks[adapter.key]!!.data
            proxy("all")
            adapter.initialize(sdk, params, false)
            assertEquals(adapter.key, false, flag())
            val on: Any = if (params.get("local") is Boolean) true else "true"
            adapter.initialize(sdk, JSONObject(params.toString()).put("local", on), false)
            assertEquals(adapter.key, true, flag())
        }
    }
}
