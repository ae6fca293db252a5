package com.maven.mavenflip.view.activity.neoflipND

import android.app.Activity
import android.text.TextPaint
import android.util.TypedValue
import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Reduces the toolbar title's text size, once the title is laid out, until the whole title fits
 * the view's width.
 */
class TitleGlobalLayoutListener(
    private val textView: TextView,
    private val title: String,
    private val activity: Activity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Runs once: later layout passes keep the size found here.
        textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (activity.isFinishing) return
        val paint = TextPaint(textView.paint)
        var textSize = textView.textSize
        val width = textView.width - textView.paddingLeft - textView.paddingRight
        paint.textSize = textSize
        // Stops at 1px, so a view not laid out (width 0) cannot drive the size to zero.
        while (textSize > 1F && paint.measureText(title) > width) {
            textSize--
            paint.textSize = textSize
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }
}
