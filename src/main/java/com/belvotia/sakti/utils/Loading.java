/*
 * Turns an ImageView into a spinner by showing it and rotating it endlessly about its centre.
 * Hiding clears the animation and removes the view from layout.
 */
package com.belvotia.sakti.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class Loading {
    private final ImageView imageView;

    public Loading(ImageView imageView) {
        this.imageView = imageView;
    }

    public void show() {
        this.imageView.setVisibility(View.VISIBLE);
        this.imageView.startAnimation(rotate());
    }

    public void hide() {
        this.imageView.clearAnimation();
        this.imageView.setVisibility(View.GONE);
    }

    /**
     * One full turn every 1000 ms at constant speed, pivoted at half the view's width and height,
     * repeating until hide clears it.
     */
    private RotateAnimation rotate() {
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;
    }
}
