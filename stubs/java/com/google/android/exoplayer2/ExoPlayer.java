package com.google.android.exoplayer2;

/*
 * Stand-in of ExoPlayer r2.5's ExoPlayer (ExoPlayer r2.5 is not served): the player type
 * MusicPlayerServices names (for the STATE_* constants of Player).
 */
public interface ExoPlayer extends Player {
}
