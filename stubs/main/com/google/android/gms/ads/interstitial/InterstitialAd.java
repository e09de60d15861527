// Stand-in for Google Mobile Ads (play-services-ads) InterstitialAd: no ad is ever served, every load reports failure (no fill).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        LoadAdError error = new LoadAdError(3, "No fill (ads stand-in)", "com.google.android.gms.ads");
        Log.d("AdsStandIn", "load " + adUnitId + ": " + error);
        callback.onAdFailedToLoad(error);
    }

    public abstract void show(Activity activity);
}
