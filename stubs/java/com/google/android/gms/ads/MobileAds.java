package com.google.android.gms.ads;

import android.content.Context;

/*
 * Stand-in of Google Mobile Ads' MobileAds (the service is not used here): initialize only keeps
 * the app id; no ad is ever loaded.
 */
public class MobileAds {

    private static String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }
}
