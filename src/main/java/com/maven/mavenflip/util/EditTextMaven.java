package com.maven.mavenflip.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text field, as used by the login forms.
 */
public class EditTextMaven extends AppCompatEditText {

    public EditTextMaven(Context context) {
        super(context);
    }

    public EditTextMaven(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
