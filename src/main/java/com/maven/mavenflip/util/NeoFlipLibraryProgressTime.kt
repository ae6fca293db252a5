package com.maven.mavenflip.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The library's time line (first edition, most read, a year ago): a band in colorBack drawn across
 * the middle, behind its children.
 */
class NeoFlipLibraryProgressTime @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
    }

    fun setColorBack(color: Int) {
        paint.color = color
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val band = height / 6f
        canvas.drawRoundRect(0f, height / 2f - band, width.toFloat(), height / 2f + band, band, band, paint)
    }
}
