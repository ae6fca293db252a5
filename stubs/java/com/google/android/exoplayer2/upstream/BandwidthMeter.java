// Stand-in for ExoPlayer r2.5's BandwidthMeter (a type only: nothing is transferred here).
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
