/*
 * tintMenuIcon recolours a menu item's icon with a colour resource and leaves items without an
 * icon untouched.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Colours of toolbar icons.
 */
public class ColorUtil {

    public static void tintMenuIcon(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null)
            return;
        // mutate keeps the tint from reaching other drawables that share this icon's constant
        // state.
        Drawable wrapped = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes));
        item.setIcon(wrapped);
    }
}
