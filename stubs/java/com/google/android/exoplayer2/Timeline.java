package com.google.android.exoplayer2;

/*
 * Stand-in of ExoPlayer r2.5's Timeline (ExoPlayer r2.5 is not served): the type of
 * onTimelineChanged, sent when a source has loaded.
 */
public final class Timeline {

    Timeline() {
    }
}
