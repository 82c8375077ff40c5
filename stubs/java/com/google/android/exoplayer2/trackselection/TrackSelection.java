package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in of ExoPlayer r2.5's TrackSelection (ExoPlayer r2.5 is not served): the type the code
 * names, with its Factory; no track is selected.
 */
public interface TrackSelection {

    interface Factory {
    }
}
