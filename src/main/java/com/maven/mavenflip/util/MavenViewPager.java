/*
 * A ViewPager whose touch interception catches any Throwable from the base class, prints it and
 * returns false, so the gesture is not intercepted and stays with the child view.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MavenViewPager extends ViewPager {

    public MavenViewPager(Context context) {
        super(context);
    }

    public MavenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

}
