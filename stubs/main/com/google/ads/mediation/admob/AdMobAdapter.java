// Stand-in for Google Mobile Ads (play-services-ads) AdMobAdapter: only the class, named as the key of the AdMob network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
