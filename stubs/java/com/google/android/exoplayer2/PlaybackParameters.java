package com.google.android.exoplayer2;

/*
 * Stand-in of ExoPlayer r2.5's PlaybackParameters (ExoPlayer r2.5 is not served): the type of
 * onPlaybackParametersChanged; the stand-in plays at one speed and never reports it.
 */
public final class PlaybackParameters {

    private PlaybackParameters() {
    }
}
