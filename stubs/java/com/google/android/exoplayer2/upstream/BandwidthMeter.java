package com.google.android.exoplayer2.upstream;

/*
 * Stand-in of ExoPlayer r2.5's BandwidthMeter (ExoPlayer r2.5 is not served): the type the code
 * names; nothing is measured.
 */
public interface BandwidthMeter {
}
