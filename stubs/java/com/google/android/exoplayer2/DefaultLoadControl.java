// Stand-in for ExoPlayer r2.5's DefaultLoadControl (nothing to control: the stand-in player buffers nothing).
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
