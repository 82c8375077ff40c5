package com.google.android.exoplayer2.upstream;

/*
 * Stand-in of ExoPlayer r2.5's DefaultBandwidthMeter (ExoPlayer r2.5 is not served): the code's
 * bandwidth meter; nothing is measured.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter {
}
