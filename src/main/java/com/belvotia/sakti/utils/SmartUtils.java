package com.belvotia.sakti.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;

public class SmartUtils {

    private final Context context;

    public SmartUtils(Context context) {
        this.context = context;
    }

    /**
     * Hides the soft keyboard shown for the window that view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Bytes as text in steps of 1024, with at most one decimal, e.g. 1536 gives "1.5 KB".
     */
    public String fileSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
    }
}
