package com.google.android.exoplayer2;

import android.content.Context;

/*
 * Stand-in of ExoPlayer r2.5's DefaultRenderersFactory (ExoPlayer r2.5 is not served): the
 * code's renderers factory; the stand-in renders nothing, so it only keeps the context.
 */
public class DefaultRenderersFactory {

    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
