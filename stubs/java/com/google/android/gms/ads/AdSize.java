package com.google.android.gms.ads;

/*
 * Stand-in of Google Mobile Ads' AdSize: the two sizes the code names (width and height in dp,
 * -1 full width, -2 automatic height).
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
