// Stand-in for ExoPlayer r2.5's TrackSelector (a type only: the stand-in player has no tracks).
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
