package com.belvotia.sakti.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for the option menu's buttons; all behaviour is the library's.
 */
public class FloatingActionButton extends com.github.clans.fab.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
