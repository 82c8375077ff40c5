package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in of ExoPlayer r2.5's TrackSelectionArray (ExoPlayer r2.5 is not served): the type of
 * onTracksChanged, which the stand-in never sends (it has no tracks).
 */
public final class TrackSelectionArray {

    private TrackSelectionArray() {
    }
}
