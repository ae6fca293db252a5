/*
 * TextView that multiplies its attribute text size by the app-wide multiplier at construction and
 * keeps the unscaled pixel size, so 20px at 0.8 shows 16px.
 */
package com.maven.noticias.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;

public class ScalableTextView extends TextView {

    private float originalSize = -1;

    public ScalableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (this.originalSize == -1) {
            this.originalSize = getTextSize();
        }

        final float originalSize = this.originalSize;

        setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize * MavenFlipApp.getTextSizeMultiplier());

    }

    /**
     * Stores the value without resizing the text.
     */
    public void setOriginalSize(float originalSize) {
        this.originalSize = originalSize;
    }


    public float getOriginalSize() {
        return originalSize;
    }
}
