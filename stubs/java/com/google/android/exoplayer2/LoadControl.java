// Stand-in for ExoPlayer r2.5's LoadControl (a type only: the stand-in player buffers nothing).
package com.google.android.exoplayer2;

public interface LoadControl {
}
