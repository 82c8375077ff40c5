package com.google.android.exoplayer2.extractor;

/*
 * Stand-in of ExoPlayer r2.5's ExtractorsFactory (ExoPlayer r2.5 is not served): the type the
 * code names; the stand-in reads a source as plain bytes and parses no container.
 */
public interface ExtractorsFactory {
}
