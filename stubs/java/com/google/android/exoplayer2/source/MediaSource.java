package com.google.android.exoplayer2.source;

import java.io.IOException;

/*
 * Stand-in of ExoPlayer r2.5's MediaSource (ExoPlayer r2.5 is not served): what the stand-in
 * player prepares. Its one member, load, is the stand-in's own: it reads the source through and
 * gives its length in bytes (called off the main thread).
 */
public interface MediaSource {

    long load() throws IOException;
}
