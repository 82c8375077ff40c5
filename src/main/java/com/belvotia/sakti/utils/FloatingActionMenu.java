package com.belvotia.sakti.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for the option menu view used in layouts; all behaviour is the library's.
 */
public class FloatingActionMenu extends com.github.clans.fab.FloatingActionMenu {

    public FloatingActionMenu(Context context) {
        super(context);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
