package com.lordevex.blood.pressure;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lordevex.blood.pressure.features.exportimport.importdata.ImportFileType;
import com.lordevex.blood.pressure.features.exportimport.importdata.ImportFragment;

import app.export2.ExportHelper;
import app.profile.ProfileManager;
import app.fragments.BaseActivity;
import app.ui.start.StartFragment;

import billing.ConsentForm;

import bloodpressure.model.AppSettings;

/**
 * The launcher activity: shows the start screen, the interstitial ads, and finishes the backup export/import
 * started from the More menu (request codes 9406/9815).
 * The action bar is AppCompat's: {@link #getSupportActionBar()}.
 */
public class MainActivity extends BaseActivity {

    private static final String EXTRA_SHORTCUT = "com.lordevex.blood.pressure.MainActivity:shortcut";

    private InterstitialAdManager adManager;

    /**
     * Makes the intent open the start screen with a shortcut: 1 = new entry, 2 = reminders.
     */
    public static void putShortcutExtra(Intent intent, int shortcut) {
        intent.putExtra(EXTRA_SHORTCUT, shortcut);
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        adManager = new InterstitialAdManager(this);
        ProfileManager.recoverMissingProfiles(this, App.getDataProvider().getLoadedIds());
        if (savedInstanceState == null) {
            StartFragment.show(this, getIntent().getIntExtra(EXTRA_SHORTCUT, 0));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (uri == null) return;

        if (requestCode == 9406) {
            // backup export to the chosen file: all readings
            ExportHelper.launch(this, false, 0, 0, uri);
        } else if (requestCode == 9815) {
            ImportFragment.start(this, ImportFileType.getDocumentType(this, uri), uri);
        }
    }

    public void showInterstitial() {
        if (adManager != null) {
            adManager.showAd(this);
        }
    }

    public void hideAds() {
        adManager = null;
    }

    /**
     * "Donate and remove ads": the purchase form; a purchase removes the ads.
     */
    public void showConsentForm() {
        new ConsentForm(this, purchased -> runOnUiThread(() -> AppSettings.setPremium(purchased))).show(this);
    }

    /**
     * Drops the purchase (hidden command of the entry editor).
     */
    public void dismissConsentForm() {
        AppSettings.setPremium(false);
    }
}
