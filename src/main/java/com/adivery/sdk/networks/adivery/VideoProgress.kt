package com.adivery.sdk.networks.adivery

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A bar filling the given percent of the view's width from the left.
 */
class VideoProgress(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.WHITE }
    private var percent = 0f

    /**
     * percent is from 0 to 100; values outside are clamped and NaN counts as 0.
     */
    fun setProgress(percent: Float) {
        this.percent = if (percent.isNaN()) 0f else percent.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width * percent / 100f, height.toFloat(), paint)
    }
}
