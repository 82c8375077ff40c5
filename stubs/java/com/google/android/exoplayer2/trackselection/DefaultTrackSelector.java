package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in of ExoPlayer r2.5's DefaultTrackSelector (ExoPlayer r2.5 is not served): the code's
 * track selector; it keeps its factory and selects nothing.
 */
public class DefaultTrackSelector extends TrackSelector {

    private final TrackSelection.Factory trackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
    }
}
