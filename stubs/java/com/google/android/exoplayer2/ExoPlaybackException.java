// Stand-in for ExoPlayer r2.5's ExoPlaybackException: the error the stand-in player reports.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(String message) {
        super(message);
    }
}
