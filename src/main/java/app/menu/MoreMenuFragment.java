/*
 * Shows an alert dialog that lists extra menu actions as labeled tiles, built with a ThemedForm
 * and grouped by colored and gray separators. Each tile's item id is its label string resource.
 * Every click goes to onMenuItemSelected, which switches on that id to open reminders, sync, the
 * store page, the consent form, the export or import file pickers, web pages or profile settings,
 * and then usually dismisses the dialog. Export and import start system document pickers whose
 * results go to the activity rather than to this dialog.
 */
package app.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import reporting.ErrorReporter;
import util.Logger;
import app.tools.FileNames;
import app.dialogs.BaseAlertDialog;
import app.dialogs.TextMsgDialog;
import app.forms.ActionButton;
import app.forms.ActionButton.ActionSide;
import app.forms.DividerElement.DividerStyle;
import app.forms.ThemedForm;
import app.fragments.AppContext;
import app.fragments.BaseFragment;
import app.profile.Profile;
import fendaza.RemindersNavigator;
import app.sync.SyncDialog;
import app.util.StoreLinks;
import app.util.TimeFormat;
import bloodpressure.model.AppSettings;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.profiles.preferences.ProfileSettingsActivity;

import java.text.NumberFormat;
import java.util.Objects;

/** Dialog with the additional menu items, each shown as an icon tile. */
public class MoreMenuFragment extends BaseAlertDialog {

	/**
	 * Example: with prefix P and date D, the default profile gives "P D.bck" and a profile named
	 * Home gives "P - Home - D.bck". Both names then pass through FileNames.sanitize. The default
	 * profile is detected by comparing its name with the localized default-name string.
	 */
	private static String buildExportFileName(Context context) {
		String prefix = context.getString(R.string.app_name_short);
		String date = TimeFormat.formatDayMonth(context, false, true, BloodPressureMeasurement.currentTimeInMinutes());
		String profileName = Profile.getCurrent().getName();
		if (Objects.equals(context.getString(R.string.profile_defaultname), profileName)) {
			return FileNames.sanitize(prefix + " " + date + ".bck");
		} else {
			return FileNames.sanitize(prefix + " - " + profileName + " - " + date + ".bck");
		}
	}

	private void onMenuItemSelected(ActionButton clicked) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		// Case labels are the same string resources used as button ids in createInternalView, so
		// each new tile needs a matching case here.
		switch (clicked.getId()) {
			case R.string.bp_reminders_ReminderMenuItem:
				RemindersNavigator.show((MainActivity) requireActivity());
				dismiss();
				break;
			case R.string.bp_sync_moreOptionsMenu_SynchronisationMenuItem:
				SyncDialog.show(getFragmentManager());
				dismiss();
				break;
			case R.string.lib_menu_rateingoogleplay:
				StoreLinks.openStorePage(getActivity());
				numberFormat.setMaximumFractionDigits(1);
				ErrorReporter.logEvent("rate-app-menu");
				dismiss();
				break;
			case R.string.lib_menu_donateandremoveads:
				numberFormat.setMaximumFractionDigits(1);
				((MainActivity)AppContext.getCurrentActivity()).showConsentForm();
				ErrorReporter.logEvent("buy-app-menu");
				dismiss();
				break;
			case R.string.lib_menu_export:
				// Export and import dismiss the dialog only when the picker actually launched. On
				// failure, the dialog stays open behind the error message.
				if (startExport()) {
					dismiss();
				}
				break;
			case R.string.lib_menu_import:
				if (startImport()) {
					dismiss();
				}
				break;
			case R.string.lib_menu_privacypolicy :{
				ErrorReporter.logEvent("privacy-menu");
				String url = getResources().getString(R.string.app_website_privacypolicy);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				dismiss();
				break;
			}

			case R.string.lib_menu_onlinehelp : {
				ErrorReporter.logEvent("manual-menu");
				String url = getResources().getString(R.string.app_website_manual);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				dismiss();
				break;
			}
			case R.string.lib_menu_settings:
				ProfileSettingsActivity.start(AppContext.getCurrentActivity(), ProfileSettingsActivity.SettingsType.PROFILE);
				dismiss();
				break;
		}
	}

	private boolean startExport() {
		// With no attached activity there is nothing to launch the picker from, so the dialog
		// stays open.
		if (getActivity() == null) return false;
		try {
			String exportFileName = buildExportFileName(getContext());
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_TITLE, exportFileName);

			Log.i("export", "Starting intent to pick export file location, requestCode=9406, intent: " + intent);
			// Started on the activity, so the result with request code 9406 is delivered to the
			// activity rather than to this dialog.
			getActivity().startActivityForResult(intent, 9406);

		} catch (RuntimeException ex) {
			ErrorReporter.report(ex);
			TextMsgDialog.showWithTextResource(this, 0, R.string.gen_error_io__failed_to_open_file_manager_for_export);
			return false;
		}
		return true;
	}

	private boolean startImport()  {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Accepts any MIME type, while export declares application/octet-stream.
			intent.setType("*/*");
			Log.i("export", "Starting intent to pick export file location, requestCode=9815, intent: " + intent);
			// The result arrives at the activity with request code 9815.
			getActivity().startActivityForResult(intent, 9815);

		} catch (RuntimeException e) {
			ErrorReporter.report(e);
			Log.e("import", "Failed starting intent to pick file", e);
			TextMsgDialog.showWithTextResource(this, 0, R.string.gen_error_io__failed_to_open_file_manager_for_import);
			return false;
		}
		return true;
	}

	public static void show(BaseFragment ownerFragment) {
		new Builder(ownerFragment, new MoreMenuFragment())
				.build();
	}

	@Override
	protected View createInternalView(LayoutInflater inflater, Bundle savedState) {
		// Every tile follows the same chain: the button id and the label use the same string
		// resource, the click goes to onMenuItemSelected, and addAction puts the tile icon on the
		// left. The cast is needed because setClickListener returns Item.
		ThemedForm form = new ThemedForm(inflater.getContext());

		((ActionButton) form.addButton(R.string.bp_reminders_ReminderMenuItem)
				.setLabel(R.string.bp_reminders_ReminderMenuItem)
				.setClickListener(item -> onMenuItemSelected((ActionButton) item)))
				.addAction(R.string.bp_reminders_ReminderMenuItem, R.drawable.bp_tile_reminders, ActionSide.LEFT, null);

		// The rate and buy tiles, with their leading colored separator, appear only when at least
		// one applies. The gray separator between them appears only when both apply.
		boolean showRateButton = AppSettings.shouldShowUpsell();
		boolean showBuyButton = !AppSettings.isPremium();

		if (showRateButton || showBuyButton) {
			form.addSeparator(DividerStyle.MediumColored);

			if (showRateButton) {
				((ActionButton) form.addButton(R.string.lib_menu_rateingoogleplay)
					.setLabel(R.string.lib_menu_rateingoogleplay)
					.setClickListener(item -> onMenuItemSelected((ActionButton) item)))
					.addAction(R.string.lib_menu_rateingoogleplay, R.drawable.bp_tile_ratings, ActionSide.LEFT, null);
			}
			if (showRateButton && showBuyButton) {
				form.addSeparator(DividerStyle.SmallGray);
			}

			if (showBuyButton) {
				((ActionButton) form.addButton(R.string.lib_menu_donateandremoveads)
					.setLabel(R.string.lib_menu_donateandremoveads)
					.setClickListener(item -> onMenuItemSelected((ActionButton) item)))
					.addAction(R.string.lib_menu_donateandremoveads, R.drawable.bp_tile_donate, ActionSide.LEFT, null);
			}
		}

		form.addSeparator(DividerStyle.MediumColored);
		((ActionButton) form.addButton(R.string.lib_menu_export)
			.setLabel(R.string.lib_menu_export)
			.setClickListener(item -> onMenuItemSelected((ActionButton) item)))
			.addAction(R.string.lib_menu_export, R.drawable.bp_tile_export, ActionSide.LEFT, null);
		form.addSeparator(DividerStyle.SmallGray);
		((ActionButton) form.addButton(R.string.lib_menu_import)
				.setLabel(R.string.lib_menu_import)
				.setClickListener(item -> onMenuItemSelected((ActionButton) item)))
				.addAction(R.string.lib_menu_import, R.drawable.bp_tile_import, ActionSide.LEFT, null);

		form.addSeparator(DividerStyle.MediumColored);
		((ActionButton) form.addButton(R.string.lib_menu_onlinehelp)
				.setLabel(R.string.lib_menu_onlinehelp)
				.setClickListener(item -> onMenuItemSelected((ActionButton) item)))
				.addAction(R.string.lib_menu_onlinehelp, R.drawable.bp_tile_help, ActionSide.LEFT, null);

		form.addSeparator(DividerStyle.SmallGray);
		((ActionButton) form.addButton(R.string.lib_menu_privacypolicy)
				.setLabel(R.string.lib_menu_privacypolicy)
				.setClickListener(item -> onMenuItemSelected((ActionButton) item)))
				.addAction(R.string.lib_menu_privacypolicy, R.drawable.bp_tile_help, ActionSide.LEFT, null);

		form.addSeparator(DividerStyle.MediumColored);
		((ActionButton) form.addButton(R.string.lib_menu_settings)
			.setLabel(R.string.lib_menu_settings)
			.setClickListener(item -> onMenuItemSelected((ActionButton) item)))
			.addAction(R.string.lib_menu_settings, R.drawable.bp_tile_settins, ActionSide.LEFT, null);

		return form.getView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs, because pickers started from this dialog deliver their results to the
		// activity.
		Logger.error("MoreMenuFragment cannot be a target for anything - it's dismissed when opening anything else. Use this fragment's target as target for newly created fragment");
	}
}
