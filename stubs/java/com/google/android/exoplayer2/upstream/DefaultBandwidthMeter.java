// Stand-in for ExoPlayer r2.5's DefaultBandwidthMeter (measures nothing: nothing is transferred here).
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
}
