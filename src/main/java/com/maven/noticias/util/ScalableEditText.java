/*
 * EditText that scales the text size read from its attributes by the app-wide multiplier once at
 * construction, keeping the unscaled pixel size in originalSize; for example 14px with a
 * multiplier of 1.5 becomes 21px.
 */
package com.maven.noticias.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.maven.mavenflip.MavenFlipApp;

public class ScalableEditText extends EditText{
    private float originalSize = -1;

    public ScalableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The field initializer has already set -1 when this runs, so the size is always captured
        // here.
        if (this.originalSize == -1) {
            this.originalSize = getTextSize();
        }
        final float originalSize = this.originalSize;

        MavenFlipApp mavenApp = (MavenFlipApp) context.getApplicationContext();
        //recebe o multiplicador de tamanho do texto do singleton
        setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize * MavenFlipApp.getTextSizeMultiplier());
    }

    /**
     * Only stores the value; the displayed size changes only through setTextSize.
     */
    public void setOriginalSize(float originalSize) {
        this.originalSize = originalSize;
    }


    public float getOriginalSize() {
        return originalSize;
    }
}
