package com.adivery.sdk

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Draws the bitmap stretched to the bounds with corners rounded by radius (pixels). A null bitmap
 * draws nothing.
 */
internal class RoundedDrawable(resources: Resources, private val bitmap: Bitmap?) : Drawable() {
    private val density = resources.displayMetrics.densityDpi
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shader = bitmap?.let { BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
    private val rect = RectF()

    var radius: Float = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    init {
        paint.shader = shader
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rect.set(bounds)
        if (bitmap != null && shader != null) {
            val matrix = Matrix()
            matrix.setRectToRect(
                RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
                rect,
                Matrix.ScaleToFit.FILL
            )
            shader.setLocalMatrix(matrix)
        }
    }

    override fun draw(canvas: Canvas) {
        if (shader == null) return
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = bitmap?.getScaledWidth(density) ?: -1

    override fun getIntrinsicHeight(): Int = bitmap?.getScaledHeight(density) ?: -1
}
