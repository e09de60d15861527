package com.lordevex.blood.pressure;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import app.fragments.AppContext;
import app.profile.ProfileManager;

/**
 * Ad unit ids, ad requests and the user's consent to personalised ads (kept with the profiles).
 */
public abstract class AdHelper {

    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    private static final String INTERSTITIAL_VIDEO_AD_UNIT_ID = "ca-app-pub-3940256099942544/8691691433";

    /**
     * canShowAds is true only for NEVER_IN_EEA and EEA_PERSONALISED. Every other state makes
     * buildAdRequest ask for non-personalised ads.
     */
    public enum ConsentState {
        /** Outside the EEA: no consent needed. */
        NEVER_IN_EEA(true),
        /** In the EEA, the user has not chosen: non-personalised ads. */
        EEA_DEFAULT_CONSENT(false),
        EEA_PERSONALISED(true),
        EEA_NON_PERSONALISED(false);

        /** Personalised ads may be shown. */
        public final boolean canShowAds;

        ConsentState(boolean canShowAds) {
            this.canShowAds = canShowAds;
        }
    }

    public static class ConsentInfo {
        public final ConsentState consent;
        /** When the consent was given, in minutes (BloodPressureMeasurement time). */
        public final int consentTime;

        public ConsentInfo(ConsentState consent, int consentTime) {
            this.consent = consent;
            this.consentTime = consentTime;
        }
    }

    public static ConsentInfo getDefaultConsent() {
        // Stamped with the current minute each call; nothing is stored here.
        return new ConsentInfo(ConsentState.EEA_DEFAULT_CONSENT, BloodPressureMeasurement.currentTimeInMinutes());
    }

    public static ConsentInfo getConsentStatus(Context context) {
        return ProfileManager.getConsent(context);
    }

    public static void setPersonalisedAds(Context context, boolean enabled) {
        // Always records an EEA state, whichever way the switch goes.
        ConsentState state = enabled ? ConsentState.EEA_PERSONALISED : ConsentState.EEA_NON_PERSONALISED;
        ProfileManager.setConsent(context, new ConsentInfo(state, BloodPressureMeasurement.currentTimeInMinutes()));
    }

    /** Video interstitials only on Wi-Fi. */
    public static String getInterstitialAdUnitId(Activity activity, AppContext.ConnectionType connectionType) {
        // Any connection but Wi-Fi gets the plain interstitial unit.
        return connectionType == AppContext.ConnectionType.WIFI ? INTERSTITIAL_VIDEO_AD_UNIT_ID : INTERSTITIAL_AD_UNIT_ID;
    }

    public static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Consent is read again on every request, so a change applies to the next ad loaded.
        if (!getConsentStatus(AppContext.getContext()).consent.canShowAds) {
            // non-personalised ads
            Bundle extras = new Bundle();
            // "npa" = "1" is the AdMob network extra that requests non-personalised ads.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
