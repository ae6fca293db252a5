package com.maven.mavenflip.util;

/**
 * Receives the gestures SimpleGestureFilter recognises.
 */
public interface SimpleGestureListener {
    /** direction is one of SimpleGestureFilter.SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT. */
    void onSwipe(int direction);

    void onDoubleTap();
}
