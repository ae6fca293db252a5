// Stand-in for ExoPlayer r2.5's DefaultDataSourceFactory (opens nothing: the stand-in player reads no media).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
    }
}
