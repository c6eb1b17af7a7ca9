package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.adivery.sdk.AdActivityBase
import com.adivery.sdk.AdObject
import com.adivery.sdk.AdiveryAdListener
import com.adivery.sdk.SandboxAdPresenter
import com.adivery.sdk.VideoAdPresenter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows a full-screen ad: a video when the ad has a "video" asset, its HTML page otherwise. The
 * presenter handles the ad; this activity only forwards its lifecycle.
 */
class AdActivity : Activity() {
    private var presenter: AdActivityBase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ad = intent.getStringExtra(EXTRA_AD_KEY)?.let { ads.remove(it) }
        if (ad == null) {
            finish()
            return
        }
        val presenter: AdActivityBase =
            if (ad.assets.has("video")) VideoAdPresenter(this, ad) else SandboxAdPresenter(this, ad)
        presenter.host = this
        presenter.ad = ad
        this.presenter = presenter
        presenter.onCreate()
        presenter.render()
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onPause() {
        presenter?.onPause()
        super.onPause()
    }

    override fun onStop() {
        presenter?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    /**
     * The presenter decides whether back closes the ad.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        presenter?.onBackPressed()
    }

    companion object {
        private const val EXTRA_AD_KEY = "adivery_ad_key"

        /**
         * Ads waiting for their activity to start, by the key passed in its intent.
         */
        private val ads = ConcurrentHashMap<String, AdObject<out AdiveryAdListener>>()

        fun start(context: Context, adObject: AdObject<out AdiveryAdListener>) {
            val key = UUID.randomUUID().toString()
            ads[key] = adObject
            val intent = Intent(context, AdActivity::class.java).putExtra(EXTRA_AD_KEY, key)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
