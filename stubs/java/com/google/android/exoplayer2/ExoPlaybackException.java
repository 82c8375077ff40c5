package com.google.android.exoplayer2;

/*
 * Stand-in of ExoPlayer r2.5's ExoPlaybackException (ExoPlayer r2.5 is not served): the error
 * given to onPlayerError, with the failure as its cause.
 */
public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
