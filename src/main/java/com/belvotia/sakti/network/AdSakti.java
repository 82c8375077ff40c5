/*
 * Manages AdMob banner and interstitial ads from ids kept in Preference. The constructor enables
 * ads only when an app id is stored. It then converts each stored id with VevoSakti.ads and
 * initialises MobileAds, building one shared AdRequest. The banner methods add a new AdView to a
 * caller's layout and record it, so the lifecycle methods can resume, pause and destroy it. The
 * single interstitial is loaded by getInterstitial and shown on a random draw by showInterstitial.
 * Every method that creates, loads or shows an ad returns early when ads are off or
 * Preference.isGhost is true.
 */
package com.belvotia.sakti.network;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.belvotia.sakti.utils.Preference;

import java.util.ArrayList;
import java.util.Random;

/*
 * this class handles the admob banner and interstitial ads
 */

public class AdSakti {

    /**
     * Holds every banner made here, so that onResume, onPause and onDestroy reach all of them; the
     * interstitial is not tracked in it.
     */
    private final ArrayList<AdView> admobList;
    private final Context context;
    private final Preference preference;

    /**
     * Built once and reused for every load; it stays null when hasAdmob is false, and the early
     * returns guard that case.
     */
    private AdRequest adRequest;

    private InterstitialAd interstitialAd;

    private String admobBanner;
    private String admobInterstitial;
    private boolean hasAdmob = false;
    /**
     * Inclusive range and target number for the random draw in showInterstitial, fixed at
     * construction.
     */
    private final int adStart;
    private final int adFinish;
    private final int adSelected;

    public AdSakti(Context context) {
        this.context = context;
        preference = new Preference(context);
        VevoSakti vevoSakti = new VevoSakti(context);

        String admobAppId = preference.getGoogleAppId();
        adStart = preference.getRandomStart();
        adFinish = preference.getRandomFinish();
        adSelected = preference.getRandomSelected();
        admobList = new ArrayList<>();
        // ADS ARE ONLY SET UP WHEN AN ADMOB APP ID IS STORED
        if (admobAppId != null && !admobAppId.isEmpty()) {
            hasAdmob = true;
            // STORED IDS ARE DECODED NATIVELY
            // app id
            String appId = vevoSakti.ads(admobAppId);
            // banner ad id
            admobBanner = vevoSakti.ads(preference.getGoogleBannerId());
            // interstitial ad id
            admobInterstitial = vevoSakti.ads(preference.getGoogleInterstitialId());
            MobileAds.initialize(context, appId);

            AdRequest.Builder adBuilder = new AdRequest.Builder();
            adRequest = adBuilder.build();
        }
    }

    // SMART BANNER ADS
    public void smartBanner(LinearLayout adview) {
        if (!hasAdmob || preference.isGhost())
            return;

        AdView mAdView = new AdView(context);
        mAdView.setAdUnitId(admobBanner);
        // SMART_BANNER sizes the ad to the screen width; banner below uses the fixed BANNER size
        // instead.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.loadAd(adRequest);
        adview.addView(mAdView);
        admobList.add(mAdView);
    }

    // Banner ADS
    public void banner(LinearLayout adview) {
        if (!hasAdmob || preference.isGhost())
            return;

        AdView mAdView = new AdView(context);
        mAdView.setAdUnitId(admobBanner);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.loadAd(adRequest);
        adview.addView(mAdView);
        admobList.add(mAdView);
    }

    // get interstitial
    public void getInterstitial() {
        if (!hasAdmob || preference.isGhost())
            return;

        // Reuses one InterstitialAd and only reloads it when nothing is loaded, so repeated calls
        // don't start a fresh object each time.
        if (interstitialAd != null) {
            if (!interstitialAd.isLoaded()) {
                interstitialAd.loadAd(adRequest);
            }
        } else {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(admobInterstitial);
            interstitialAd.loadAd(adRequest);
        }
    }

    public boolean showInterstitial() {
        if (!hasAdmob || preference.isGhost())
            return false;

        boolean canShow = false;
        // One draw per call: with adStart 1, adFinish 4 and adSelected 2, about one call in four
        // tries to show the ad; an adSelected outside the range means the ad is never shown.
        int randInt = randomInt(adStart, adFinish);
        if (randInt == adSelected) {
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    canShow = true;
                    // Starts loading the next interstitial right after showing, so a later winning
                    // draw can show it.
                    interstitialAd.loadAd(adRequest);
                } else {
                    // A winning draw with nothing loaded only starts a load and returns false.
                    getInterstitial();
                }
            } else {
                getInterstitial();
            }
        }

        return canShow;
    }

    private int randomInt(int startNum, int endNum) {
        Random rand = new Random();
        // The range is inclusive: start 1 and end 5 give nextInt(5)+1, i.e. 1 to 5. adFinish must
        // be at least adStart, or nextInt gets a bound of zero or less and throws.
        return rand.nextInt((endNum - startNum) + 1) + startNum;
    }

    public void onResume() {
        if (admobList.size() > 0) {
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.resume();
                }
            }
        }
    }

    public void onPause() {
        if (admobList.size() > 0) {
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.pause();
                }
            }
        }
    }

    public void onDestroy() {
        if (admobList.size() > 0) {
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.destroy();
                }
            }
            // Cleared after destroying, so destroyed views are not resumed or paused later.
            admobList.clear();
        }
    }

}
