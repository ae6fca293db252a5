package com.maven.mavenflip.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view: a TextView whose colour can be set from a colour resource.
 */
public class TextViewMaven extends TextView {

    public TextViewMaven(Context context) {
        super(context);
    }

    public TextViewMaven(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomColor(int colorRes) {
        setTextColor(getResources().getColor(colorRes));
    }
}
