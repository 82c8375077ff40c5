package com.belvotia.sakti.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotia.sakti.R;

/**
 * Suggestion rows of the search box. The text colour of R.id.title contrasts with the drop-down
 * background ActivityHeader sets: dark text on the light background used when isDark is true,
 * white text on the dark background otherwise.
 */
public class SuggestionAdapter extends SimpleCursorAdapter {

    private final int textColor;

    public SuggestionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, boolean isDark) {
        super(context, layout, c, from, to, flags);
        if (isDark) {
            textColor = 0xff212121;
        } else {
            textColor = Color.WHITE;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        TextView title = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        return view;
    }
}
