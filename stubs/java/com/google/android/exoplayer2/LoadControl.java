package com.google.android.exoplayer2;

/*
 * Stand-in of ExoPlayer r2.5's LoadControl (ExoPlayer r2.5 is not served): the type the code
 * names; nothing to control, since the stand-in player buffers the whole source.
 */
public interface LoadControl {
}
