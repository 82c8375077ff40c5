package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/*
 * Stand-in of ExoPlayer r2.5's DataSpec (ExoPlayer r2.5 is not served): the address of the data
 * to open.
 */
public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
