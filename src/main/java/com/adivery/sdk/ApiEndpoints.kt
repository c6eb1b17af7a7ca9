package com.adivery.sdk

/**
 * The ad server's URLs. baseUrl is a setting: an app or a test points it at another server.
 */
object ApiEndpoints {
    @JvmStatic
    var baseUrl: String = "https://api.adivery.example/v1"

    fun getInstallationUrl(): String = "$baseUrl/installation"

    fun getAdRequestUrl(): String = "$baseUrl/ad"

    fun getLocationUrl(): String = "$baseUrl/location"
}
