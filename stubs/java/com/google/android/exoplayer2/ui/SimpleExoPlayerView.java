package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;

/*
 * Stand-in of ExoPlayer r2.5's SimpleExoPlayerView (ExoPlayer r2.5 is not served): a FrameLayout
 * that shows the default artwork in an ImageView child (the stand-in player renders no picture).
 */
public class SimpleExoPlayerView extends FrameLayout {

    private final ImageView artworkView;
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        artworkView = new ImageView(context);
        artworkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(artworkView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setDefaultArtwork(Bitmap defaultArtwork) {
        artworkView.setImageBitmap(defaultArtwork);
    }
}
