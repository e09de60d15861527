package com.lordevex.blood.pressure.reminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import util.Logger;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.Profile;
import com.lordevex.blood.pressure.data.ProfileStore;
import com.lordevex.lib.graphics.TileDrawables;
import com.lordevex.lib.ui.DividerStyle;
import app.forms.ActionButton.ActionSide;
import com.lordevex.lib.ui.OptionsDialog;
import com.lordevex.lib.ui.OptionsDialogListener;
import com.lordevex.lib.ui.OptionsItem;

/**
 * Dialog that pops up from notification
 * <p/>
 * Options:
 * <li>Open the app - > go to main activity, on current profile
 * <li>Quick add -> go to quick add, on current profile
 * <li>Go to reminders list -> go to reminders list, on current profile
 * <li>Dismiss -> cancel notification
 */
@SuppressWarnings("deprecation")
public class NotificationPopupActivity extends Activity implements OptionsDialogListener {

	private int profileId;

	private OptionsDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.log("reminder", "Notification activity created");
		
		Intent intent = getIntent();
		profileId = intent.getIntExtra("bp.rem.profileId", -1);

		Logger.log("reminder", "Starting Notification activity for profile [{}]", profileId);

		/* 
		 * Load the profiles and, if the notification's profile exists and is not the current one, select and save it.
		 * Continue with whatever profile is current afterwards.
		 */
		ProfileStore.load(this);
		// The current profile changes only when the notification's profile exists and differs, so
		// -1 or an unknown id leaves the selection as it is.
		if ((ProfileStore.getCurrent().getId() != profileId) && (ProfileStore.getProfile(profileId) != null)) {
			ProfileStore.selectProfile(profileId);
			ProfileStore.save(this);
			// Keeps profileId equal to the profile that is now current and saved.
			profileId = ProfileStore.getCurrent().getId();
		}
		
		dialog = new OptionsDialog(this);
		
		// Item 1 gets no listener, so it acts as a header; items 2 to 5 match the cases in
		// onItemSelected.
		dialog.addItem(1).setTitle(Profile.getInstance().getName()).setIcon(2, R.drawable.bp_tile_profile, ActionSide.LEFT, null);
		dialog.getItem(1).getView().setBackgroundDrawable(TileDrawables.getTileBackgroundSingleColor(Profile.getInstance().getColor()));
		
		dialog.addDivider(DividerStyle.MediumColored);
			
		dialog.addItem(2).setTitleResource(R.string.bp_reminders_popup_openapp).setListener(this).setIcon(3, R.drawable.ic_launcher, ActionSide.LEFT, null);
		dialog.addDivider(DividerStyle.SmallGray);
		
		dialog.addItem(3).setTitleResource(R.string.bp_reminders_popup_quickadd).setListener(this).setIcon(3, R.drawable.bp_tile_add, ActionSide.LEFT, null);
		dialog.addDivider(DividerStyle.SmallGray);

		dialog.addItem(4).setTitleResource(R.string.bp_reminders_popup_reminders).setListener(this).setIcon(3, R.drawable.bp_tile_reminders, ActionSide.LEFT, null);
		dialog.addDivider(DividerStyle.SmallGray);
		
		dialog.addItem(5).setTitleResource(R.string.bp_reminders_popup_dismiss).setListener(this).setIcon(3, R.drawable.bp_action_close, ActionSide.LEFT, null);

		setContentView(dialog.getView());
	}
	
	@Override
	public void onItemSelected(int id, OptionsItem item) {

		// make sure the notification's profile is the selected one
		ProfileStore.load(this);
		// Reloads and reselects because the store may have changed while the popup was showing.
		ProfileStore.selectProfile(profileId);

		// Runs before the switch, so every choice removes the notification; Dismiss (item 5) needs
		// no case of its own.
		RemindersManager.dismissNotification(NotificationPopupActivity.this, profileId);
		
		switch (id) {
			// open main profile (profileId anyway is the current)
			case 2: 
				Intent mainIntent = new Intent(NotificationPopupActivity.this, MainActivity.class);
				// The popup's task was started with CLEAR_TASK, so MainActivity is opened in a new
				// task of its own.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(mainIntent);
				break;
				
			// open quick add
			case 3: 
				 Intent intent = new Intent(NotificationPopupActivity.this, MainActivity.class);
				 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				 // Start action 1 opens quick add; action 2 (below) opens the reminders list.
				 MainActivity.setStartAction(intent, 1);
				 startActivity(intent);
				break;
				
			// Open reminders list
			case 4:
				 intent = new Intent(NotificationPopupActivity.this, MainActivity.class);
				 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				 MainActivity.setStartAction(intent, 2);
				 startActivity(intent);
				 finish();
				break;
		}
		
		finish();
	}
}
