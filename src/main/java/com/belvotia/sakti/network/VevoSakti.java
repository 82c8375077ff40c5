/*
 * Thin Java front for a native library that loads when the class is first used. Each public method
 * forwards to a native method with the context. sign and devSakti also pass a key, which the
 * constructor reads from string resources.
 */
package com.belvotia.sakti.network;

import android.content.Context;

import com.belvotia.sakti.R;

public class VevoSakti {

    private final Context context;
    private final String keysakti;

    static {
        // Runs once per class load, and throws UnsatisfiedLinkError if the library cannot be
        // found.
        System.loadLibrary("VevoSakti");
    }

    public VevoSakti(Context context) {
        this.context = context;
        keysakti = context.getResources().getString(R.string.keysakti);
    }

    // decodes a stored ad id in native code
    public String ads(String ads) {
        return ads(context, ads);
    }

    /**
     * Takes a Unix time as a string and returns whatever the native sign produces for it with the
     * stored key.
     */
    public String sign(String unixTime) {
        return sign(context, unixTime, keysakti);
    }

    public boolean devSakti() {
        return devSakti(context, keysakti);
    }

    private native String ads(Context context, String ads);

    private native String sign(Context context, String unixTime, String keysakti);

    private native boolean devSakti(Context context, String keysakti);

}
