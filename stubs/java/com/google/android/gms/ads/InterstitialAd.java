package com.google.android.gms.ads;

import android.content.Context;

/*
 * Stand-in of Google Mobile Ads' InterstitialAd: it is never loaded (loadAd asks for nothing,
 * isLoaded is always false), so show is never reached and the callers go on.
 */
public class InterstitialAd {

    private final Context context;
    private String adUnitId;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    // Nothing is ever loaded, so there is nothing to show.
    public void show() {
    }
}
