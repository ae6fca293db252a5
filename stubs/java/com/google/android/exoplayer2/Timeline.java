// Stand-in for ExoPlayer r2.5's Timeline (a type in the listener only).
package com.google.android.exoplayer2;

public final class Timeline {
}
