package com.google.android.gms.ads;

/*
 * Stand-in of Google Mobile Ads' AdRequest: an empty request made by its Builder; no ad service
 * is ever asked.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
