package com.belvotia.sakti.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java: the bitmap is scaled down to a quarter, then box blurred twice in
 * each direction, which comes close to a gaussian blur. The source bitmap is left unchanged.
 */
public class BlurImage {

    private static final int SCALE = 4;
    private static final int RADIUS = 6;

    /**
     * The blur needs no context; the constructor keeps the shape its callers use.
     */
    public BlurImage(Context context) {
    }

    /**
     * Returns a new, smaller bitmap; an ImageView scales it back up.
     */
    public Bitmap blur(Bitmap bitmap) {
        int width = Math.max(1, bitmap.getWidth() / SCALE);
        int height = Math.max(1, bitmap.getHeight() / SCALE);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // copy also turns a hardware bitmap into one whose pixels can be read and written.
        Bitmap blurred = scaled.copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        blurred.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < 2; i++) {
            // Each pass blurs the rows and writes them as columns, so two passes cover both
            // directions and bring the pixels back in their first order.
            boxBlur(pixels, temp, width, height);
            boxBlur(temp, pixels, height, width);
        }
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages every pixel of a row with RADIUS neighbours on each side (the edge pixel repeats
     * past the edge) and writes row y of in as column y of out.
     */
    private void boxBlur(int[] in, int[] out, int width, int height) {
        int window = RADIUS * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int next = in[row + Math.min(x + RADIUS + 1, width - 1)];
                int last = in[row + Math.max(x - RADIUS, 0)];
                a += (next >>> 24) - (last >>> 24);
                r += ((next >> 16) & 0xff) - ((last >> 16) & 0xff);
                g += ((next >> 8) & 0xff) - ((last >> 8) & 0xff);
                b += (next & 0xff) - (last & 0xff);
            }
        }
    }
}
