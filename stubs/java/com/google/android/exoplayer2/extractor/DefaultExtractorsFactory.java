package com.google.android.exoplayer2.extractor;

/*
 * Stand-in of ExoPlayer r2.5's DefaultExtractorsFactory (ExoPlayer r2.5 is not served): the
 * code's extractors factory; no container is parsed.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
