package com.belvotia.sakti.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;

/**
 * Loads a vector drawable on every API level, themed by the given context.
 */
public class Vector {

    public Drawable getDrawable(Context context, Resources resources, int drawableRes) {
        return VectorDrawableCompat.create(resources, drawableRes, context.getTheme());
    }
}
