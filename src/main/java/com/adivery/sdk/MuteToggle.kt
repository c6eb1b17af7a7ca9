package com.adivery.sdk

import android.widget.ImageView

/**
 * Shows the mute state on view; a click flips it and passes the new state to onChange.
 */
internal class MuteToggle(
    private val view: ImageView,
    private var muted: Boolean,
    private val onChange: (Boolean) -> Unit
) {
    init {
        showState()
        view.setOnClickListener {
            muted = !muted
            showState()
            onChange(muted)
        }
    }

    private fun showState() {
        view.setImageResource(if (muted) R.drawable.adivery_ic_volume_off else R.drawable.adivery_ic_volume_on)
    }
}
