package com.google.android.exoplayer2;

/*
 * Stand-in of ExoPlayer r2.5's DefaultLoadControl (ExoPlayer r2.5 is not served): the code's
 * load control; the stand-in player buffers the whole source.
 */
public class DefaultLoadControl implements LoadControl {
}
