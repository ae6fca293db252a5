// Stand-in for ExoPlayer r2.5's DefaultExtractorsFactory (no extractors: nothing is decoded here).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
