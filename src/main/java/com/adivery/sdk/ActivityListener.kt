/*
 * Adds an overridable hook that receives an Activity and does nothing by default.
 */
package com.adivery.sdk

import android.app.Activity

internal abstract class ActivityListener : AdiveryAdBase() {

    open fun onActivity(activity: Activity) {

    }
}
