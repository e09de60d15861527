/*
 * Shows a small menu for a reminder's profile, with the profile's name and icon, then buttons to
 * open the app, quick-add, open reminders or dismiss. On creation it reads the profile id from the
 * launch intent and, when that profile exists and is not the active one, activates and saves it.
 * Any button press reloads profiles, activates the stored profile id again, cancels that profile's
 * reminder notification and closes the popup. Some buttons first start MainActivity with a
 * shortcut extra.
 */
package com.lordevex.blood.pressure.features.reminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;

import app.forms.ActionButton;
import app.forms.DividerElement;
import app.forms.Item;
import app.forms.ThemedForm;

import app.profile.Profile;
import app.profile.ProfileManager;

import analytics.Analytics;

import graphics.IconProvider;

public class NotificationPopupActivity extends Activity {

    /**
     * Profile id taken from the launch intent, or the active profile's id after a switch;
     * handlePopupAction uses it to re-activate the profile and to cancel its notification.
     */
    private int profileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request code extra only feeds this log line; -1 shows when the intent did not carry
        // it.
        Analytics.info("reminder", "Notification activity created [" + getIntent().getIntExtra(RemindersManager.EXTRA_REQUEST_CODE_NAME, -1) + "]");
        profileId = getIntent().getIntExtra(RemindersManager.EXTRA_PROFILE_ID, -1);
        Analytics.debug("reminder", "Starting Notification activity for profile [{}]", profileId);

        // Profiles are loaded from storage before the comparison so the current profile and the
        // lookup reflect saved state.
        ProfileManager.loadProfiles(this);
        if (ProfileManager.getCurrentProfile().getProfileId() != profileId) {
            // Switch profile if needed
            if (ProfileManager.findProfileById(profileId) != null) {
                ProfileManager.activateProfile(profileId);
                ProfileManager.saveChanges(this);
                // Re-read from the active profile so later actions use the id that is actually
                // active.
                profileId = ProfileManager.getCurrentProfile().getProfileId();
            }
        }

        ThemedForm form = new ThemedForm(this);
        // Read after any switch above, so the title and icon belong to the reminder's profile when
        // that profile was found.
        form.addButton(1).setTitle(Profile.getCurrent().getName());
        form.findById(1).getView().setBackgroundDrawable(IconProvider.getIcon(Profile.getCurrent().getColourCode()));

        form.addSeparator(DividerElement.DividerStyle.MediumColored);

        ((ActionButton) form.addButton(2).setLabel(R.string.bp_reminders_popup_openapp).setClickListener(this::handlePopupAction)).
                addAction(3, R.drawable.ic_launcher, ActionButton.ActionSide.LEFT, null);

        form.addSeparator(DividerElement.DividerStyle.SmallGray);

        ((ActionButton) form.addButton(3).setLabel(R.string.bp_reminders_popup_quickadd).setClickListener(this::handlePopupAction)).
                addAction(3, R.drawable.bp_tile_add, ActionButton.ActionSide.LEFT, null);

        form.addSeparator(DividerElement.DividerStyle.SmallGray);

        ((ActionButton) form.addButton(4).setLabel(R.string.bp_reminders_popup_reminders).setClickListener(this::handlePopupAction)).
                addAction(3, R.drawable.bp_tile_reminders, ActionButton.ActionSide.LEFT, null);

        form.addSeparator(DividerElement.DividerStyle.SmallGray);

        ((ActionButton) form.addButton(5).setLabel(R.string.bp_reminders_popup_dismiss).setClickListener(this::handlePopupAction)).
                addAction(3, R.drawable.bp_action_close, ActionButton.ActionSide.LEFT, null);

        View view = form.getView();
        view.setBackgroundColor(getColor(R.color.graph_background));

        setContentView(view);
    }

    /**
     * Runs for every menu button; cancelling uses NOTIFICATION_REQUEST_OFFSET plus profileId, the
     * same id RemindersManager gives to the profile's notification.
     */
    private void handlePopupAction(Item item) {
        ProfileManager.loadProfiles(this);
        ProfileManager.activateProfile(profileId);

        RemindersManager.cancelNotification(this, profileId);

        ActionButton action = (ActionButton) item;
        // Codes 2 to 4 start MainActivity, the latter two with shortcut values 1 and 2; any other
        // code only cancels the notification and closes.
        switch (action.getActionCode()) {
            case 2 -> {
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK together with MULTIPLE_TASK starts MainActivity in a new task rather
                // than bringing an existing one forward.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }

            case 3 -> {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                MainActivity.putShortcutExtra(intent, 1);
                startActivity(intent);
            }

            case 4 -> {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                MainActivity.putShortcutExtra(intent, 2);
                startActivity(intent);
                finish();
            }
        }

        // Reached for every action code, so the popup closes after each button press.
        finish();
    }
}
