package com.adivery.sdk

import android.app.Activity
import com.adivery.sdk.networks.adivery.AdSandbox

/**
 * Fills the host activity with an AdSandbox and forwards back presses to it.
 */
internal class SandboxAdPresenter(private val activity: Activity, private val adObject: AdObject<out AdiveryAdListener>) : AdActivityBase(), AdSandbox.Callback {
    private var sandbox: AdSandbox? = null
    override fun onCreate() {
        val newSandbox = AdSandbox(activity, adObject, this, null, null)
        sandbox = newSandbox
        activity.setContentView(newSandbox)
    }

    override fun onBackPressed() {
        // Before onCreate the sandbox is null, so the back press is ignored.
        sandbox?.onBackPressed()
    }

    override fun finish() {
        activity.finish()
    }

    /**
     * Lifecycle hooks other than onCreate do nothing here.
     */
    override fun onStart() {}

    override fun onStop() {}

    override fun onDestroy() {}
}
