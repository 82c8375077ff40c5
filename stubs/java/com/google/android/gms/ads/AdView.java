package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/*
 * Stand-in of Google Mobile Ads' AdView: an empty view (no children, so it takes no space).
 * loadAd never loads an ad.
 */
public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    // No ad is requested: the view stays empty.
    public void loadAd(AdRequest adRequest) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
