// Stand-in for ExoPlayer r2.5's TrackSelectionArray (a type in the listener only).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
