package com.maven.mavenflip.util.extension

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

/**
 * Replaces the background with a rounded fill and a 1 px border.
 */
fun View.setBack(color: Int, borderColor: Int, radius: Float) {
    val drawable = GradientDrawable()
    drawable.setColor(color)
    drawable.cornerRadius = radius
    drawable.setStroke(1, borderColor)
    background = drawable
}

fun View.visible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Fades the old text out and the new one in.
 */
fun TextView.setTextAnimation(text: String, duration: Long = 300) {
    animate().alpha(0f).setDuration(duration).withEndAction {
        this.text = text
        animate().alpha(1f).setDuration(duration).start()
    }.start()
}
