/*
 * Shows and edits the current profile's settings on one screen of PreferenceLayout rows, which can
 * be narrowed to the entry-editor defaults. onCreateActivity first registers a listener for each
 * dialog and picker under a request key, then setupViews loads the profiles, finds every row and
 * binds its title, summary, switch or click handler. A click opens a dialog, picker or popup menu
 * tagged with a key, and the matching listener writes the result into the profile, updates that
 * row's summary and, in most handlers, saves all profiles through ProfileManager. A theme change
 * rebuilds the views, deleting a profile takes two confirmations, and AppSettings are saved on
 * pause and when instance state is saved.
 */
package com.lordevex.blood.pressure.features.profiles.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.dialogs.BaseAlertDialog;
import app.dialogs.DateEditDialog;
import app.dialogs.NamedItem;
import app.dialogs.TagSelectionDialog;
import app.dialogs.TextEditBuilder;
import app.dialogs.TextEditDialog;
import app.dialogs.TextMsgDialog;
import app.fragments.AppContext;
import app.fragments.BaseActivity;
import app.fragments.DialogStyle;
import app.profile.MeasurementField;
import app.profile.Profile;
import app.profile.ProfileManager;
import app.util.StoreLinks;
import app.util.TimeFormat;
import bloodpressure.model.AppSettings;
import labels.FormatterProvider;

import billing.ConsentForm;

import com.lordevex.blood.pressure.AdHelper;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;

import app.data.RecentActionGate;
import util.ReadingConsumer;
import pickers.LocationPicker;
import pickers.PosturePicker;
import colors.ColourPicker;
import categories.CategoryScreen;
import consent.ConsentRefresher;
import tags.TagChangeNotifier;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An activity which displays user profile settings
 */
public class ProfileSettingsActivity extends BaseActivity {

    /**
     * Intent extra holding the name of the SettingsType to show
     */
    private static final String SETTINGS_TYPE = "SettingsType";

    /**
     * Each key is prefixed with the class name and pairs one show call with the listener
     * registered under the same key in onCreateActivity, which is how a dialog result finds its
     * handler.
     */
    private static final String REQUEST_NAME = ProfileSettingsActivity.class.getName() + ":requestName";
    private static final String REQUEST_BIRTHDAY = ProfileSettingsActivity.class.getName() + ":requestBirthday";
    private static final String REQUEST_TAGS = ProfileSettingsActivity.class.getName() + ":requestTags";
    private static final String REQUEST_TAGS_EDIT = ProfileSettingsActivity.class.getName() + ":requestTagsEdit";
    private static final String REQUEST_POSTURE = ProfileSettingsActivity.class.getName() + ":requestPosture";
    private static final String REQUEST_LOCATION = ProfileSettingsActivity.class.getName() + ":requestLocation";
    private static final String REQUEST_COLOR = ProfileSettingsActivity.class.getName() + ":requestColor";

    /**
     * These keys chain the delete flow: the positive button of the first dialog runs
     * confirmFinalDelete, which shows the second dialog, whose positive button runs
     * deleteProfileAndFinish.
     */
    private static final String DELETE_PROFILE1 = ProfileSettingsActivity.class.getName() + ":DeleteFirst";
    private static final String DELETE_PROFILE2 = ProfileSettingsActivity.class.getName() + ":DeleteFinal";



    /**
     * Colour choices handed to ColourPicker; the picked value comes back to onColorPicked, is
     * stored with setColourCode and is shown on the colour row's icon.
     */
    private static final int[] profileColors = new int[]{
            0,
            -6684826,
            -8520481,
            -156680,
            -231324,
            -210312,
            -2163908,
            -3342648,
            -5243431,
            -4594434,
            -3621387,
            -2373424,
    };

    /**
     * Rows are kept in fields because result callbacks update their summaries after setupViews has
     * returned; every setupViews call reassigns them to the newly inflated views.
     */
    private PreferenceLayout nameRow;
    private PreferenceLayout genderRow;
    private PreferenceLayout birthdayRow;
    private PreferenceLayout colourRow;

    private PreferenceLayout defaultLocationRow;
    private PreferenceLayout defaultPostureRow;
    private PreferenceLayout defaultTagsRow;

    /**
     * The time format row's summary is rewritten from the menu handlers, and both ad rows are
     * hidden again from setAdsConsent.
     */
    private PreferenceLayout timeFormatRow;
    private PreferenceLayout personalisedAdsRow;
    private PreferenceLayout removeAdsRow;

    /**
     * Runs only after the second delete confirmation. The profile is deleted before the save, so
     * the saved list no longer holds it, and then the activity closes.
     */
    private void deleteProfileAndFinish() {
        ProfileManager.deleteProfile(Profile.getCurrent().getProfileId(), AppContext.getCurrentActivity());
        ProfileManager.saveProfilesQuietly(this);
        finish();
    }

    /**
     * View visibility for MeasurementField
     */
    private void bindFieldVisibility(Profile profile, PreferenceLayout row, MeasurementField f) {
        // Toggling writes the enabled flag for this MeasurementField, swaps the summary between
        // the visible and hidden strings and saves all profiles at once.
        row.setTitleRes(f.nameResource).setOnOffValues(R.string.visibility_switch__visible, R.string.visibility_switch__hidden).
                setChecked(profile.isFieldEnabled(f)).setSwitchListener(isChecked -> {
                    profile.setFieldEnabled(f, isChecked);
                    row.setSummaryRes(isChecked? R.string.visibility_switch__visible: R.string.visibility_switch__hidden);
                    ProfileManager.saveProfilesQuietly(this);
                });
    }

    /**
     * All view visibility for a group of items
     */
    private void bindGroupVisibility(PreferenceLayout row, String name, boolean visibility, ReadingConsumer<Boolean> visibilityHandler) {
        // Works like bindFieldVisibility for a flag that has no MeasurementField, so the caller
        // passes the title text and the setter as visibilityHandler.
        row.setTitle(name).setOnOffValues(R.string.visibility_switch__visible, R.string.visibility_switch__hidden).
                setChecked(visibility).setSwitchListener(isChecked -> {
                    visibilityHandler.accept(isChecked);
                    row.setSummaryRes(isChecked? R.string.visibility_switch__visible: R.string.visibility_switch__hidden);
                    ProfileManager.saveProfilesQuietly(this);
                });
    }

    private void bindThemeRow(PreferenceLayout row) {
        // The theme is read once at bind time and the menu gets that captured value, so the row
        // has to be bound again after a change; setupViews does this.
        ThemeMode theme = RecentActionGate.getTheme(this);
        row.setTitleRes(R.string.theme_header).setSummaryRes(theme.labelResId)
                .setOnClickListener(v -> showThemeMenu(theme, v));
    }

    /**
     * Measurement unit
     */
    private void bindUnitRow(Profile profile, PreferenceLayout row, MeasurementField f) {
        // The summary shows the label of the field's current unit, and a click opens a popup that
        // lists each unit in f.units.
        row.setTitleRes(f.nameResource).setSummaryRes(f.unit().getLabelRes())
                .setOnClickListener(v -> onUnitClicked(profile, f, row, v));
    }

    /**
     * Builds the whole screen from scratch: reads the SettingsType, reloads profiles, inflates the
     * layout and binds every row again. It runs from onCreateActivity and again after a theme
     * change, and each call attaches fresh listeners to the new views.
     */
    private void setupViews() {

        // settings type from the intent, profile settings by default
        SettingsType type = SettingsType.PROFILE;
        // With no extras, or no SettingsType string, the screen stays in PROFILE mode. valueOf
        // throws IllegalArgumentException for a string that names no constant; start always writes
        // type.name().
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().getString(SETTINGS_TYPE) != null) {
            type = SettingsType.valueOf(getIntent().getExtras().getString(SETTINGS_TYPE));
        }
        // Profiles are loaded before the current one is read, so the rows show stored values. The
        // lambdas below capture this local profile, while several callbacks read
        // Profile.getCurrent() instead.
        ProfileManager.loadProfiles(this);
        Profile profile = ProfileManager.getCurrentProfile();

        // Each call replaces the previous view tree, so every findViewById lookup below has to
        // come after it.
        setContentView(R.layout.profile_settings);

        nameRow = findViewById(R.id.preference_profile_name);
        genderRow = findViewById(R.id.preference_profile_gender);
        birthdayRow = findViewById(R.id.preference_profile_birthday);
        colourRow = findViewById(R.id.preference_profile_colour);

        defaultLocationRow = findViewById(R.id.preference_profile_entry_editor_default_location);
        defaultPostureRow = findViewById(R.id.preference_profile_entry_editor_default_posture);
        defaultTagsRow = findViewById(R.id.preference_profile_entry_editor_default_tags);

        PreferenceLayout categoryRangesRow = findViewById(R.id.preference_bp_category_ranges);

        timeFormatRow = findViewById(R.id.preference_profile_time_format);

        PreferenceLayout weightUnitRow = findViewById(R.id.preference_weight_unit);
        PreferenceLayout temperatureUnitRow = findViewById(R.id.preference_temperature_unit);
        PreferenceLayout bloodGlucoseUnitRow = findViewById(R.id.preference_blood_glucose_unit);

        PreferenceLayout postureLocationFieldVisibilityRow = findViewById(R.id.preference_show_field_posture_and_location);
        PreferenceLayout tagFieldVisibilityRow = findViewById(R.id.preference_show_field_tags);

        PreferenceLayout weightFieldVisibilityRow = findViewById(R.id.preference_show_field_weight);
        PreferenceLayout temperatureFieldVisibilityRow = findViewById(R.id.preference_show_field_temperature);
        PreferenceLayout bloodGlucoseFieldVisibilityRow = findViewById(R.id.preference_show_field_blood_glucose);
        PreferenceLayout saturationFieldVisibilityRow = findViewById(R.id.preference_show_field_oxygen_saturation);
        PreferenceLayout irregularFieldVisibilityRow = findViewById(R.id.preference_show_field_irregural_heartbeat);
        PreferenceLayout dizzyFieldVisibilityRow = findViewById(R.id.preference_show_field_dizzy);
        PreferenceLayout medicationFieldVisibilityRow = findViewById(R.id.preference_show_field_missed_medication);

        PreferenceLayout pickTheme = findViewById(R.id.preference_pick_theme);

        PreferenceLayout deleteProfileRow = findViewById(R.id.preference_delete_profile);

        personalisedAdsRow = findViewById(R.id.preference_privacy_enable_personalised_advertising);
        removeAdsRow = findViewById(R.id.preference_privacy_remove_advertising);

        AdHelper.ConsentInfo consent = AdHelper.getConsentStatus(this);

        // Whether the ad rows show is decided in three steps, and a later hide overrides an
        // earlier show: consent region, then premium, then store. For example, a premium user
        // outside the NEVER_IN_EEA state is shown at this step and hidden at the premium step.
        if(consent.consent == AdHelper.ConsentState.NEVER_IN_EEA) {
            personalisedAdsRow.setVisibility(View.GONE);
        }
        else {
            personalisedAdsRow.setVisibility(View.VISIBLE);
        }

        if(AppSettings.isPremium()) {
            // ads are removed, so the ad options are not needed
            removeAdsRow.setVisibility(View.GONE);
            personalisedAdsRow.setVisibility(View.GONE);
        }

        // The summary is HTML made of the description text plus a link element, rendered with
        // Html.fromHtml. The switch starts from consent.canShowAds, and toggling it goes to
        // setAds.
        String googleName = getString(R.string.google_ads_privacy_policy);
        String summaryAppend = " <a href='https://adssettings.google.com/'>" + googleName + "</a>.";

        final String text = getString(R.string.personalised_ads_description) + summaryAppend;
        personalisedAdsRow
                .setTitleRes(R.string.personalised_ads_enaled)
                .setSummaryText(Html.fromHtml(text))
                .setChecked(consent.consent.canShowAds)
                .setSwitchListener(b -> setAds((boolean) b));

        removeAdsRow.setTitleRes(R.string.remove_advertising)
                .setSummaryRes(R.string.remove_advertising_subtitle)
                .setOnClickListener(v -> showAdsConsentDialog(v));

        // Runs after the premium check and hides both ad rows when the store check fails, so
        // outside that store neither row shows, whatever the consent state.
        if(!StoreLinks.isGoogleStore() || AppSettings.isPremium()) {
            // hide the ad options
            removeAdsRow.setVisibility(View.GONE);
            personalisedAdsRow.setVisibility(View.GONE);
        }

        PreferenceLayout privacyPolicyRow = findViewById(R.id.preference_privacy_view_policy);

        privacyPolicyRow
                .setTitleRes(R.string.view_privacy_policy_button)
                .setSummaryRes(R.string.clicking_button_will_open_link_in_a_web_browser)
                .setOnClickListener(v -> openPrivacyPolicy(v));

        // custom layouts under different conditions
        // Note: hide segments where we shall not make pre-configuration modifications
        switch(type) {
            // Profile mode hides only the entry-editor defaults group; units and field visibility
            // stay visible in both modes.
            case PROFILE:
                findViewById(R.id.preferences_group_entry_editor_defaults).setVisibility(View.GONE);
                break;
            // Entry-editor mode hides profile details, profile deletion, privacy and theme, which
            // leaves the defaults, units and field visibility groups.
            case ENTRY_EDITOR:
                findViewById(R.id.preferences_group_profile_details).setVisibility(View.GONE);
                findViewById(R.id.preferences_group_delete_profile).setVisibility(View.GONE);
                findViewById(R.id.preferences_group_privacy).setVisibility(View.GONE);
                findViewById(R.id.preferences_group_change_theme).setVisibility(View.GONE);
                break;
        }

        nameRow.setTitleRes(R.string.fprofedit_1name).setSummary(profile.getName())
                .setOnClickListener(v -> editProfileName(v));

        genderRow.setTitleRes(R.string.fprofedit_2gender).setSummaryRes(profile.getGender().labelResId)
                .setOnClickListener(v -> showGenderMenu(profile, v));

        // A null birthday shows the unset string; otherwise the stored value is formatted with
        // TimeFormat.formatDateLong.
        birthdayRow.setTitleRes(R.string.fprofedit_3birthday).setSummary(
                profile.getBirthday() == null ? getString(R.string.fprofedit_unset) : TimeFormat.formatDateLong(this, profile.getBirthday()))
                .setOnClickListener(v ->editBirthday(profile, v));

        colourRow.setTitleRes(R.string.fprofedit_customColor).setIconColor(profile.getColourCode())
                .setSummaryRes(R.string.user_profile_color_selection_hint)
                .setOnClickListener(v -> onColorClicked(v));

        // The default location and posture come from Profile.getCurrent() and show the constants'
        // textResId labels.
        defaultLocationRow
                .setTitleRes(R.string.fee_config__defaultlocation)
                .setSummaryRes(Profile.getCurrent().getLocation().textResId)
                .setOnClickListener(v -> onLocationClicked(v));

        defaultPostureRow.setTitleRes(R.string.fee_config__defaultposture)
                .setSummaryRes(Profile.getCurrent().getPosture().textResId)
                .setOnClickListener(v -> onPostureClicked(v));

        defaultTagsRow.setTitleRes(R.string.fee_config__defaulttags)
                .setOnClickListener(v -> openTagsEditor(v));
        // The tags summary is filled by refreshDefaultTags, which also runs whenever
        // TagChangeNotifier reports a change.
        refreshDefaultTags();

        categoryRangesRow.setTitleRes(R.string.fprofedit_5category)
                .setSummaryRes(R.string.fprofedit_5category_hint)
                .setOnClickListener(v -> onCategoryClicked(profile, v));

        timeFormatRow.setTitleRes(R.string.fprofedit_4use24clock)
                .setSummaryRes(profile.isUse24Hour() ? R.string.fprofedit_time_24 : R.string.fprofedit_time_12)
                .setOnClickListener(v -> showTimeFormatMenu(profile, v));

        bindThemeRow(pickTheme);

        // Only weight, temperature and glucose get unit rows; each passes its own
        // MeasurementField, which supplies the units listed.
        bindUnitRow(profile, weightUnitRow, MeasurementField.Weight);
        bindUnitRow(profile, temperatureUnitRow, MeasurementField.Temperature);
        bindUnitRow(profile, bloodGlucoseUnitRow, MeasurementField.Glucose);

        // The title joins two labels with a slash, so labels "A" and "B" give "A/B"; one switch
        // controls posture and location together.
        bindGroupVisibility(postureLocationFieldVisibilityRow,
                getString(R.string.frag_entryeditor_posture) + "/" + getString(R.string.frag_entryeditor_location),
                profile.isShowPostureAndLocation(), v -> profile.setShowPostureAndLocation(v));
        bindGroupVisibility(tagFieldVisibilityRow,
                getString(R.string.frag_entryeditor_tag),
                profile.isShowTags(), v -> profile.setShowTags(v));

        bindFieldVisibility(profile, weightFieldVisibilityRow, MeasurementField.Weight);
        bindFieldVisibility(profile, temperatureFieldVisibilityRow, MeasurementField.Temperature);
        bindFieldVisibility(profile, bloodGlucoseFieldVisibilityRow, MeasurementField.Glucose);
        bindFieldVisibility(profile, saturationFieldVisibilityRow, MeasurementField.Oxygen);
        // These three flags use Profile setters that take a Context, so they are bound inline and
        // not through bindFieldVisibility.
        irregularFieldVisibilityRow.setTitleRes(R.string.gen_extrafields_irregular_heartbeat).setOnOffValues(R.string.visibility_switch__visible, R.string.visibility_switch__hidden).
                setChecked(profile.isShowIrregularHeartbeat()).setSwitchListener(isChecked -> setIrregularHeartbeatVisible(profile, isChecked));
        dizzyFieldVisibilityRow.setTitleRes(R.string.gen_extrafields_missed_dizzy).setOnOffValues(R.string.visibility_switch__visible, R.string.visibility_switch__hidden).
                setChecked(profile.isShowDizziness()).setSwitchListener(isChecked -> setDizzyVisible(profile, isChecked));
        medicationFieldVisibilityRow.setTitleRes(R.string.gen_extrafields_missed_medication).setOnOffValues(R.string.visibility_switch__visible, R.string.visibility_switch__hidden).
                setChecked(profile.isShowMissedMedication()).setSwitchListener(isChecked -> setMedicationVisible(profile, isChecked));

        deleteProfileRow
                .setTitleRes(R.string.fprofedit_6delete)
                .setSummaryRes(R.string.fprofedit_6delete_hint)
                .setOnClickListener(v -> confirmDeleteProfile(v));
    }

    /**
     * Change visibility of the irregular heartbeat field
     */
    private void setIrregularHeartbeatVisible(Profile profile, boolean isChecked) {
        // The flag is written through the profile setter together with this activity.
        profile.setShowIrregularHeartbeat(this, isChecked);
    }

    /**
     * Change visibility of the dizzy field
     */
    private void setDizzyVisible(Profile profile, boolean isChecked) {
        // The flag is stored and all profiles are saved; the medication handler below follows the
        // same two steps.
        profile.setShowDizziness(this, isChecked);
        ProfileManager.saveProfilesQuietly(this);
    }

    /**
     * Change visibility of the missed medication field
     */
    private void setMedicationVisible(Profile profile, boolean isChecked) {
        profile.setShowMissedMedication(this, isChecked);
        ProfileManager.saveProfilesQuietly(this);
    }

    private void setAds(boolean enabled) {
        // Forwards the personalised ads switch state to AdHelper.
        AdHelper.setPersonalisedAds(this, enabled);
    }

    /**
     * Open category ranges settings
     */
    private void onCategoryClicked(Profile profile, View v) {
        CategoryScreen.open(this, profile.getProfileId());
    }

    /**
     * Show a colour picker and handle finalisation by ColourPicker.listenForColour()
     */
    private void onColorClicked(View v) {
        // The picked colour returns through the REQUEST_COLOR listener to onColorPicked.
        ColourPicker.show(this, REQUEST_COLOR, profileColors);
    }

    /**
     * Show location picker and handle finalisation by LocationPicker.listenForResult()
     */
    private void onLocationClicked(View v) {
        // The current default location is preselected; the picked value returns through
        // REQUEST_LOCATION to onLocationPicked.
        LocationPicker.show(this, REQUEST_LOCATION, Profile.getCurrent().getLocation(), false);
    }

    /**
     * Show posture picker and handle finalisation by PosturePicker.listenForResult()
     */
    private void onPostureClicked(View v) {
        // The current default posture is preselected; the picked value returns through
        // REQUEST_POSTURE to onPosturePicked.
        PosturePicker.show(this, REQUEST_POSTURE, Profile.getCurrent().getPosture(), false);
    }

    private void onUnitClicked(Profile profile, MeasurementField f, PreferenceLayout row, View v) {
        showUnitMenu(profile, v, f, row);
    }

    private void showUnitMenu(Profile profile, View anchor, MeasurementField f, PreferenceLayout row) {
        // One menu item is added per formatter in f.units, and each click lambda captures its own
        // unit, so the item picked decides the unit stored.
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.CENTER_HORIZONTAL, 0, com.lordevex.blood.pressure.R.style.MaterialPopup);
        for(FormatterProvider unit: f.units) {
            menu.getMenu().add(unit.get().getLabelRes()).setOnMenuItemClickListener(item -> onUnitSelected(profile, f, unit, row, item));
        }
        menu.show();
    }

    private boolean onUnitSelected(Profile profile, MeasurementField f, FormatterProvider unit, PreferenceLayout row, MenuItem item) {
        // Stores the unit, shows its label and saves; returning true marks the menu click as
        // handled.
        profile.setUnit(f, unit);
        row.setSummaryRes(unit.get().getLabelRes());
        ProfileManager.saveProfilesQuietly(this);
        return true;
    }

    private void showTimeFormatMenu(Profile profile, View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.CENTER_HORIZONTAL, 0, com.lordevex.blood.pressure.R.style.MaterialPopup);
        // Two fixed items; each handler updates the summary first and then passes the choice to
        // setUse24Hour along with this activity.
        menu.getMenu().add(R.string.fprofedit_time_12).setOnMenuItemClickListener(item -> onTimeFormat12Selected(profile, item));
        menu.getMenu().add(R.string.fprofedit_time_24).setOnMenuItemClickListener(item -> onTimeFormat24Selected(profile, item));
        menu.show();
    }

    private boolean onTimeFormat12Selected(Profile profile, MenuItem item) {
        timeFormatRow.setSummaryRes(R.string.fprofedit_time_12);
        profile.setUse24Hour(false, this);
        return true;
    }

    private boolean onTimeFormat24Selected(Profile profile, MenuItem item) {
        timeFormatRow.setSummaryRes(R.string.fprofedit_time_24);
        profile.setUse24Hour(true, this);
        return true;
    }

    private void showThemeMenu(ThemeMode current, View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.CENTER_HORIZONTAL, 0, com.lordevex.blood.pressure.R.style.MaterialPopup);
        menu.getMenu().add(R.string.theme_option_light).setOnMenuItemClickListener(item -> onLightThemeSelected(current, item));
        menu.getMenu().add(R.string.theme_option_dark).setOnMenuItemClickListener(item -> onDarkThemeSelected(item));
        // The system default option is added only on API level 29 (Q) or higher, so older devices
        // see only light and dark.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            menu.getMenu().add(R.string.theme_option_systemDefault).setOnMenuItemClickListener(item -> onSystemThemeSelected(item));
        }
        menu.show();
    }

    private boolean onLightThemeSelected(ThemeMode current, MenuItem item) {
        // Light is applied only when it differs from the theme captured at bind time. applyTheme
        // already rebuilds the views when setTheme reports a change, and setupViews is called here
        // again after it.
        if(current != ThemeMode.LIGHT) {
            applyTheme(ThemeMode.LIGHT);
            setupViews();
        }
        return true;
    }

    private boolean onDarkThemeSelected(MenuItem item) {
        // Dark and system default go straight to applyTheme, which does nothing more when setTheme
        // returns false.
        applyTheme(ThemeMode.DARK);
        return true;
    }

    private boolean onSystemThemeSelected(MenuItem item) {
        applyTheme(ThemeMode.OS_DEFAULT);
        return true;
    }

    private void setAdsConsent(boolean checked) {
        // Only a true result acts on it: the app is marked premium and both ad rows are hidden;
        // false leaves the screen unchanged.
        if(checked) {
            AppSettings.setPremium(true);
            // hide from view
            removeAdsRow.setVisibility(View.GONE);
            personalisedAdsRow.setVisibility(View.GONE);
        }
    }

    private void confirmDeleteProfile(View v) {
        // The message is a format string filled with the current profile's name; the positive
        // button key DELETE_PROFILE1 leads to confirmFinalDelete.
        new TextMsgDialog.TextMsgBuilder(this)
                    .setMessage(String.format(getString(R.string.fprofedit_delete_confirm1_message_format), Profile.getCurrent().getName()))
            .setTitle(R.string.fprofedit_delete_confirm1_title)
                    .withContinue()
                    .setPositiveButtonKey(DELETE_PROFILE1)
                    .build();
    }

    private void showAdsConsentDialog(View v) {
        // The consent form's result comes back through onAdsConsentChanged, which posts the view
        // changes to the UI thread.
        new ConsentForm(this, checked -> onAdsConsentChanged(checked)).show(this);
    }

    private void openPrivacyPolicy(View v) {
        // The policy address comes from string resources and is opened in an external app with
        // ACTION_VIEW.
        String privacyPolicyUrl = getResources().getString(R.string.app_website_privacypolicy);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
        startActivity(browserIntent);
    }

    private void editProfileName(View v) {
        // The dialog starts with the current name, limits input to 1–20 characters and applies the
        // PROFILE_NAME validator. Its result returns through REQUEST_NAME to onNameEntered.
        TextEditDialog.newBuilder(this, REQUEST_NAME)
                .setText(Profile.getCurrent().getName())
                .setLimits( 1,  20)
                .setValidator(TextEditBuilder.ValidatorType.PROFILE_NAME)
                .setTitle(R.string.fprofedit_1name)
                .withSetCancel()
                .build();
    }

    private boolean onGenderSelected(Profile profile, Profile.Gender g, MenuItem item) {
        // Stores the gender with this activity and shows its label; returning true marks the click
        // as handled.
        profile.setGender(g, this);
        genderRow.setSummaryRes(g.labelResId);
        return true;
    }

    /**
     * Change profile gender
     */
    private void showGenderMenu(Profile profile, View v) {
        PopupMenu menu = new PopupMenu(this, v, Gravity.CENTER_HORIZONTAL, 0, com.lordevex.blood.pressure.R.style.MaterialPopup);
        // One item per Gender constant, in declaration order, each lambda capturing its own
        // constant.
        for(Profile.Gender g: Profile.Gender.values()) {
            menu.getMenu().add(g.labelResId).setOnMenuItemClickListener(item -> onGenderSelected(profile, g, item));
        }
        menu.show();
    }

    /**
     * Change birth date of the profile
     */
    private void editBirthday(Profile p, View v) {
        // Birthdays are int minutes since the epoch. With none set, the current minute M becomes
        // M*60000 ms, moves back 30 years in a UTC calendar, and is divided by 60000 and cast back
        // to int minutes.
        Integer time = p.getBirthday();
        if(time == null) {
            // no birthday set yet, start at 30 years ago
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // The 60L literal makes the product a long, so multiplying minutes by 60000 does not
            // overflow an int.
            cal.setTimeInMillis( BloodPressureMeasurement.currentTimeInMinutes() * 60L * 1000L);
            cal.add(Calendar.YEAR, -30);
            time = (int) ( cal.getTimeInMillis() / 60L / 1000L);
        }
        DateEditDialog.builder(this, REQUEST_BIRTHDAY)
                .setTime(time)
                .enableYearFirst()
                .setStyle(DialogStyle.DEFAULT)
                .withSetClearCancel()
                .setTitle(R.string.fprofedit_3birthday)
                .build();
    }

    private void openTagsEditor(View v) {
        // A temporary measurement for the current profile is given the default tags only to turn
        // them into NamedItem selections. The result returns through REQUEST_TAGS to onTagsEdited,
        // and the edit button goes through REQUEST_TAGS_EDIT.
        BloodPressureMeasurement measurement = new BloodPressureMeasurement(Profile.getCurrent());
        measurement = measurement.withTags(Profile.getCurrent().getDefaultTags());
        NamedItem[] items = measurement.getTagSelections();
        TagSelectionDialog.show(this, REQUEST_TAGS, false, items,
                R.string.frag_entryeditor_tags_editorheader,
                R.string.frag_entryeditor_tags_edit,
                REQUEST_TAGS_EDIT);
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // Every result listener is registered here, once per creation, before setupViews binds the
        // rows whose clicks show the matching dialogs.
        TextEditDialog.listenForText(this, REQUEST_NAME, text -> onNameEntered((String) text));
        DateEditDialog.setResultListener(this, REQUEST_BIRTHDAY, result -> onBirthdayPicked((DateEditDialog.DateResult) result));
        ColourPicker.listenForColour(this, REQUEST_COLOR, this::onColorPicked);
        PosturePicker.listenForResult(this, REQUEST_POSTURE, this::onPosturePicked);
        LocationPicker.listenForResult(this, REQUEST_LOCATION, this::onLocationPicked);
        TagSelectionDialog.listenForSelection(this, REQUEST_TAGS, items -> onTagsEdited((NamedItem[]) items));
        BaseAlertDialog.setResultRunnable(this, DELETE_PROFILE1, this::confirmFinalDelete);
        BaseAlertDialog.setResultRunnable(this, DELETE_PROFILE2, this::deleteProfileAndFinish);
        TagSelectionDialog.listenForEditRequest(this, REQUEST_TAGS_EDIT, this::onTagsEditRequested);
        // Tag changes made elsewhere call refreshDefaultTags to keep the defaults summary current.
        TagChangeNotifier.addListener(this, this::refreshDefaultTags);
        // AppSettings is initialised before setupViews, which reads isPremium while deciding
        // whether the ad rows show.
        AppSettings.initialise(this);
        setupViews();
    }

    private void onNameEntered(String newName) {
        Profile p = Profile.getCurrent();
        // A name equal to this fixed string, ignoring case, seeds sample readings, and the profile
        // name stays unchanged.
        if(newName.equalsIgnoreCase("code8763628")) {
            SampleDataGenerator.seedSampleReadings();
        }
        else {
            // Line breaks become spaces and the ends are trimmed, so " a\nb " becomes "a b". A
            // name that is empty after trimming is replaced by the default name resource.
            newName = newName.replace('\r', ' ').replace('\n', ' ').trim();
            if(newName.isEmpty()) {
                newName = getString(R.string.profile_settings__default_name_for_unnamed_user_profile);
            }
            p.setName(newName, this);
            nameRow.setSummary(p.getName());
            ProfileManager.saveProfilesQuietly(this);
        }
    }

    private void onBirthdayPicked(DateEditDialog.DateResult dateResult) {
        Profile p = Profile.getCurrent();
        // The CLEAR button sets the birthday to null and shows the unset text; any other result
        // stores its timecode. Both paths end with a save.
        if (dateResult.button == DateEditDialog.ChosenButton.CLEAR) {
            p.setBirthday(null, this);
            birthdayRow.setSummaryRes(R.string.fprofedit_unset);
        } else {
            p.setBirthday(dateResult.timecode,  AppContext.getCurrentActivity());
            birthdayRow.setSummary(TimeFormat.formatDateLong(this, p.getBirthday()));
        }
        ProfileManager.saveProfilesQuietly(this);
    }

    private void onTagsEditRequested() {
        TagChangeNotifier.openEditor(this);
    }

    /**
     * Handle new measurement posture selection
     */
    private void onPosturePicked(Posture posture) {
        Profile.getCurrent().setPosture(posture);
        defaultPostureRow.setSummaryRes(Profile.getCurrent().getPosture().textResId);
        ProfileManager.saveProfilesQuietly(this);
    }

    /**
     * Handle new measurement location selection
     */
    private void onLocationPicked(MeasurementLocation location) {
        Profile.getCurrent().setLocation(location);
        // This summary uses the location's getString text, while setupViews shows its textResId.
        defaultLocationRow.setSummary(Profile.getCurrent().getLocation().getString(this));
        ProfileManager.saveProfilesQuietly(this);
    }

    /**
     * Handle new measurement tags selection
     */
    private void onTagsEdited(NamedItem[] items) {
        // Reverses openTagsEditor: the selections are applied to a fresh measurement and its
        // resulting tags become the profile's defaults, then the summary is refreshed and profiles
        // are saved.
        BloodPressureMeasurement measurement = new BloodPressureMeasurement(Profile.getCurrent()).withTagSelections(items);
        Profile.getCurrent().setTagList(this, measurement.getTags());
        refreshDefaultTags();
        ProfileManager.saveProfilesQuietly(this);
    }

    public void refreshDefaultTags() {
        // A null or blank tag text is shown as "-", so the row never has an empty summary.
        String summary = new BloodPressureMeasurement(Profile.getCurrent()).formatTags();
        if(summary == null || summary.trim().isEmpty()) {
            summary = "-";
        }
        defaultTagsRow.setSummary(summary);
    }

    /**
     * Handle new measurement color selection
     */
    private void onColorPicked(Integer color) {
        // Stores the colour, shows it on the row icon and saves.
        Profile.getCurrent().setColourCode(color);
        colourRow.setIconColor(color);
        ProfileManager.saveProfilesQuietly(this);
    }

    private void onAdsConsentChanged(boolean checked) {
        // setAdsConsent changes view visibility, so it is posted to the UI thread.
        runOnUiThread(() -> setAdsConsent(checked));
    }

    private void applyTheme(ThemeMode mode) {
        // The boolean from setTheme decides the rest: only on true are consent refreshed and the
        // views rebuilt.
        if(RecentActionGate.setTheme(this, mode)) {
            ConsentRefresher.refresh(this);
            setupViews();
        }
    }

    /**
     * App theme options
     */
    public enum ThemeMode {
        LIGHT(R.string.theme_option_light),
        DARK(R.string.theme_option_dark),
        OS_DEFAULT(R.string.theme_option_systemDefault)
        ;

        /**
         * The label resource shown as the theme row's summary in bindThemeRow.
         */
        final int labelResId;

        ThemeMode(int labelResId) {
            this.labelResId = labelResId;
        }
    }

    /**
     * The type is stored by its constant name, which setupViews turns back into a constant with
     * valueOf.
     */
    public static void start(Context c, SettingsType type) {
        Intent intent = new Intent(c, ProfileSettingsActivity.class);
        intent.putExtra(SETTINGS_TYPE, type.name());
        c.startActivity(intent);
    }

    @Override
    protected void onPause() {
        // AppSettings are saved whenever the screen pauses, and again when instance state is
        // saved.
        super.onPause();
        AppSettings.saveFrom(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppSettings.saveFrom(this);
    }

    private void confirmFinalDelete() {
        // The second, fixed-text confirmation; its positive button key DELETE_PROFILE2 runs
        // deleteProfileAndFinish.
        new TextMsgDialog.TextMsgBuilder(this)
                .setTextResource(R.string.fprofedit_delete_confirm2_message)
                .setTitle(R.string.fprofedit_delete_confirm2_title)
                .withContinue()
                .setPositiveButtonKey(DELETE_PROFILE2)
                .build();
    }

    /**
     * Which group of settings the activity shows
     */
    public enum SettingsType {
        /**
         * The mode used when the intent carries no type.
         */
        PROFILE,
        ENTRY_EDITOR,
    }
}
