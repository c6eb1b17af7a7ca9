package com.adivery.sdk

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * Registers this installation of the app with the ad server. The config it receives is kept, so
 * later calls do not fetch again, and is handed to the shared listener.
 */
class InstallationClient(private val context: Context, private val appId: String) {

    // The listener hears the config before any other caller goes on, so that the networks are
    // set up before an ad request that waited for the installation.
    fun fetchInstallation() {
        synchronized(InstallationClient) {
            if (config != null) return
            val body = JSONObject()
                .put("app_id", appId)
                .put("package_name", context.packageName)
                .put("os_version", Build.VERSION.SDK_INT)
                .put("gid", AdvertisingIdHelper.getGid())
            val received = InstallationConfig(JsonPostRequest(ApiEndpoints.getInstallationUrl(), body).get())
            config = received
            deliver()
        }
    }

    interface InstallationListener {
        fun onConfigReceived(config: InstallationConfig?)
    }

    class InstallationConfig(json: JSONObject) {
        val networks: Array<Network?> = with(json.optJSONArray("networks")) {
            Array(this?.length() ?: 0) { Network(this!!.getJSONObject(it)) }
        }
        val isGdprEnabled = json.optBoolean("gdpr")
        val isDebug = json.optBoolean("debug")
    }

    class Network(json: JSONObject) {
        val id: String = json.getString("id")
        val data: JSONObject = json.optJSONObject("data") ?: JSONObject()
    }

    companion object {
        private var listener: InstallationListener? = null
        private var config: InstallationConfig? = null
        private var delivered = false

        // A config received before any listener was set goes to the first one set.
        fun setListener(listener: InstallationListener) {
            synchronized(InstallationClient) {
                this.listener = listener
                deliver()
            }
        }

        private fun deliver() {
            val received = config ?: return
            if (delivered) return
            listener?.let {
                delivered = true
                it.onConfigReceived(received)
            }
        }
    }
}
