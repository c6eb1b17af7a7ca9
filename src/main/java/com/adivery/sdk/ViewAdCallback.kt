/*
 * Adds a view-loaded event to AdCallback and gives each abstract event an empty default.
 */
package com.adivery.sdk

import android.view.View

abstract class ViewAdCallback : AdCallback() {
    open fun onViewLoaded(adView: View) {}
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdClicked() {}
}
