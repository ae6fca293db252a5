/*
 * LinearLayout that keeps every touch for itself. It intercepts each event before its children see
 * it and consumes it, printing down, up and move actions to standard output.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ConsumeTouchLinearLayout extends LinearLayout {
    public ConsumeTouchLinearLayout(Context context) {
        super(context);
    }

    public ConsumeTouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsumeTouchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: System.out.println("LL DOWN "+"ACTION_DOWN "); break;
            case MotionEvent.ACTION_UP: System.out.println("LL DOWN "+"ACTION_UP "); break;
            case MotionEvent.ACTION_MOVE: System.out.println("LL DOWN "+"ACTION_MOVE "); break;
        }
        // Returning true on ACTION_DOWN keeps the rest of the gesture coming here. Other actions
        // are consumed without output.
        return true; // consumes all events
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception starts at ACTION_DOWN, so children never receive a touch event and
        // clickable children do not react.
        return true; // steals all events from its children
    }
}
