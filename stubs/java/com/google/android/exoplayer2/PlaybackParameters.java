// Stand-in for ExoPlayer r2.5's PlaybackParameters (a type in the listener only).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
