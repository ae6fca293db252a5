// Stand-in for ExoPlayer r2.5's TrackGroupArray (a type in the listener only).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
