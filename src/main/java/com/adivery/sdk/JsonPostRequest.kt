/*
 * Sends a JSON body by HTTP POST and parses the reply as a JSON object, blocking the calling
 * thread until it finishes. Cookies are attached before sending and saved from the response. A 200
 * returns the parsed object; a 400 throws SdkException with the joined server errors; any other
 * status throws AdException. IOException becomes AdException("Network error"), JSONException
 * becomes SdkException, and both streams are closed on every path.
 */
package com.adivery.sdk

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class JsonPostRequest(private val url: String, body: JSONObject) : Fetchable<JSONObject> {

    /**
     * The body is serialized once at construction, so later changes to the passed JSONObject do
     * not affect the request.
     */
    private val bodyJson = body.toString()

    override fun get(): JSONObject {
        var istream: InputStream? = null
        var os: OutputStream? = null

        try {
            AdLogger.logDebug(String.format("Request url: %s", url))
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.doOutput = true
            conn.useCaches = false
            // Exceeding either 5-second limit raises SocketTimeoutException, an IOException, which
            // surfaces as "Network error".
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            // Cookies must be added before conn.outputStream, which connects and fixes the request
            // headers.
            CookieManager.addCookies(conn)

            os = conn.outputStream
            os.write(bodyJson.toByteArray(Charset.forName("UTF-8")))
            AdLogger.logDebug(String.format("Request body: %s", bodyJson))

            // Reading the status code completes the request and waits for the reply.
            val responseCode = conn.responseCode
            AdLogger.logDebug(String.format("Response status code: %s", responseCode))

            CookieManager.saveCookies(conn)

            // Statuses below 400 are read from inputStream and 400 or above from errorStream, so a
            // 400 reply's error list can still be parsed.
            istream = if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                conn.inputStream
            } else {
                conn.errorStream
            }

            val responseString = AdUtils.readStream(istream)
            AdLogger.logDebug(String.format("Response body: %s", responseString))

            val result = JSONObject(responseString ?: "")

            // A reason is built for every non-200 status, but only the 400 branch uses it. For
            // example, errors ["a","b"] give "a, b", and a missing or empty array gives
            // "Unspecified reason".
            val failureReason = if (responseCode != HttpURLConnection.HTTP_OK) {
                val errorBuilder = StringBuilder()
                val errors = result.optJSONArray("errors")
                if (errors != null) {
                    for (i in 0 until errors.length()) {
                        val error = errors.optString(i)
                        if (error != null) {
                            if (errorBuilder.isNotEmpty()) {
                                errorBuilder.append(", ")
                            }
                            errorBuilder.append(error)
                        }
                    }
                }
                if (errorBuilder.isNotEmpty()) {
                    errorBuilder.toString()
                } else {
                    "Unspecified reason"
                }
            } else null

            // Any status other than 200 and 400, including other 2xx codes, throws
            // AdException("Internal error").
            when (responseCode) {
                HttpURLConnection.HTTP_BAD_REQUEST -> throw SdkException(failureReason)
                HttpURLConnection.HTTP_OK -> return result
                else -> throw AdException("Internal error")
            }


        } catch (e: IOException) {
            throw AdException("Network error", e)
        } catch (e: JSONException) {
            throw SdkException("Internal error", e)
        } finally {
            // The finally block closes both streams on success and on every thrown path;
            // closeQuietly is called even when a stream was never opened.
            StreamUtils.closeQuietly(istream)
            StreamUtils.closeQuietly(os)
        }
    }


    companion object
}
