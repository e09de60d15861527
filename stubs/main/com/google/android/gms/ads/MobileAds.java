// Stand-in for Google Mobile Ads (play-services-ads) MobileAds: no ad service here, only the members the app calls.
package com.google.android.gms.ads;

public class MobileAds {

    private MobileAds() {
    }

    public static void setAppMuted(boolean muted) {
    }
}
