package com.belvotia.sakti.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A filled rounded rectangle with a line of white text centred on it, used as an image
 * placeholder. Built as TextDraw.builder().beginConfig()...endConfig().buildRoundRect(text, color,
 * radius).
 */
public class TextDraw extends ShapeDrawable {

    private final Paint textPaint;
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;

    private TextDraw(Builder builder, String text, int color, int radius) {
        super(new RoundRectShape(radii(radius), null, null));
        getPaint().setColor(color);
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // Without a set font size the text is half as tall as the shorter side.
        int size = fontSize < 0 ? Math.min(bounds.width(), bounds.height()) / 2 : fontSize;
        textPaint.setTextSize(size);
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
    }

    /**
     * -1 when no width was set, so the drawable takes the size of its view.
     */
    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    private static float[] radii(int radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    /**
     * width, height and fontSize are in pixels; any left unset stays -1.
     */
    public static class Builder {
        private int width = -1;
        private int height = -1;
        private int fontSize = -1;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDraw buildRoundRect(String text, int color, int radius) {
            return new TextDraw(this, text, color, radius);
        }
    }
}
