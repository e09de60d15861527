/*
 * Loads and shows full-screen interstitial ads for the main activity, holding at most one loaded
 * ad at a time. The constructor starts a load. showAd checks the skip flag, the ads setting and a
 * ten-minute gap since the last show. It then either shows the held ad and at once loads a
 * replacement, or, if none is held, starts a load and returns without showing. A loaded ad is
 * stored only by the load callback, so a show that comes too soon after a load finds nothing and
 * just starts another load.
 */
package com.lordevex.blood.pressure;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.fragments.AppContext;

import bloodpressure.model.AppSettings;

import reporting.ErrorReporter;

class InterstitialAdManager {

    private final MainActivity activity;
    private InterstitialAd interstitialAd;
    /**
     * Epoch millis of the last show; starting at 0 means the first showAd call always passes the
     * time-gap check.
     */
    private long lastShownTime = 0L;

    InterstitialAdManager(MainActivity activity) {
        this.activity = activity;
        loadAd();
    }

    private void loadAd() {
        if (ErrorReporter.shouldSkipAds()) {
            return;
        }

        try {
            MobileAds.setAppMuted(true);

            //to not overwrite prev ad
            if (interstitialAd != null)
                return;

            if (AppSettings.isAdsEnabled()) {
                AppContext.ConnectionType connectionType = AppContext.getConnectionType(activity);
                String adUnitId = AdHelper.getInterstitialAdUnitId(activity, connectionType);

                AdRequest request = AdHelper.buildAdRequest();
                // Loading is asynchronous: the callback later stores the ad, or clears it and logs
                // on failure, so interstitialAd is still null when this call returns.
                InterstitialAd.load(activity, adUnitId, request, new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                        ErrorReporter.logAdLoadFailed();
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    void showAd(Activity activity) {
        if (ErrorReporter.shouldSkipAds()) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        if (!AppSettings.isAdsEnabled()) {
            ErrorReporter.logAdsDisabled(AppSettings.getAdsStatus());
            return;
        }

        // 10 * 60 * 1000 = 600000 ms; e.g. a show at t=1,000,000 blocks any further show until
        // t=1,600,000.
        long minTimeBetweenAdsInMillis = 10 * 60 * 1000;// 10 minutes
        if (currentTime - lastShownTime < minTimeBetweenAdsInMillis) {
            ErrorReporter.logAdTooSoon();
            return;
        }

        try {
            if (interstitialAd == null) {
                ErrorReporter.logAdNotLoaded();
                // This call shows nothing: the load only readies an ad for a later showAd call.
                loadAd();
                return;
            }

            MobileAds.setAppMuted(true);

            ErrorReporter.logAdShown();
            // The timestamp is set before show(), so a show that throws still counts towards the
            // ten-minute gap.
            lastShownTime = currentTime;
            interstitialAd.show(activity);
            // a shown ad is spent: load the next one
            interstitialAd = null;
            loadAd();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }
}
