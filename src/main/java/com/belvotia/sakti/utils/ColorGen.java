package com.belvotia.sakti.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Picks placeholder colours at random from a fixed list.
 */
public class ColorGen {

    /**
     * Material palette, shade 400 of each hue; white text stays readable on all of them.
     */
    public static final ColorGen MATERIAL = new ColorGen(Arrays.asList(
            0xffef5350, // red
            0xffec407a, // pink
            0xffab47bc, // purple
            0xff7e57c2, // deep purple
            0xff5c6bc0, // indigo
            0xff42a5f5, // blue
            0xff29b6f6, // light blue
            0xff26c6da, // cyan
            0xff26a69a, // teal
            0xff66bb6a, // green
            0xff9ccc65, // light green
            0xffffa726, // orange
            0xffff7043, // deep orange
            0xff8d6e63, // brown
            0xff78909c  // blue grey
    ));

    private final List<Integer> colors;
    private final Random random;

    private ColorGen(List<Integer> colors) {
        this.colors = colors;
        this.random = new Random(System.currentTimeMillis());
    }

    public int getRandomColor() {
        return colors.get(random.nextInt(colors.size()));
    }
}
