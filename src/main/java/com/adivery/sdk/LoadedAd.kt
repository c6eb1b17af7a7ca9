/*
 * Base for ready ads: showable by default, and showing does nothing unless overridden.
 */
package com.adivery.sdk

abstract class LoadedAd() {
    abstract val type: String

    open fun canShow(): Boolean = true

    open fun show(onShowFailed: (() -> Unit)?) {
        // NOP
    }
}
