package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in of ExoPlayer r2.5's TrackSelector (ExoPlayer r2.5 is not served): the type the code
 * names; no track is selected.
 */
public abstract class TrackSelector {
}
