/*
 * Full-screen fragment that lists saved reminders and sends create, edit, delete and enable
 * changes to RemindersManager, reloading the list after each change. It loads reminders for the
 * current profile, or for all profiles when the checkbox is set, and that flag is kept across
 * recreation in the saved-instance bundle. Editing goes through ReminderEditorFragment under two
 * request keys, one for new items and one for existing ones, with both listeners registered in
 * onCreate. Building the content view also checks the notification permission, and a refusal leads
 * to a dialog that links to the app's settings page.
 */
package fendaza;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.reminder.RemindersManager;

import reporting.ErrorReporter;
import app.forms.DividerElement;
import app.forms.ThemedForm;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.FragmentHost;
import app.profile.Profile;
import app.reminder.ReminderEditorFragment;
import app.reminder.ReminderItemView;
import bloodpressure.model.ReminderItem;

public class RemindersNavigator extends BaseFragment
{


    /**
     * Creates a new instance and shows it full screen on the given host.
     */
    public static void show(FragmentHost host)
    {
        new RemindersNavigator().showFragment(DialogStyle.FULL_SCREEN, host);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called, and the add-reminder action would
        // not appear.
        setHasOptionsMenu(true);

        // On first creation the bundle is null, so showAllProfiles keeps its default of false.
        if (savedInstanceState != null)
        {
            this.showAllProfiles = savedInstanceState.getBoolean(SHOW_ALL_KEY);
        }

        // Each key has its own listener, so a result goes to the create or edit handler according
        // to the key it was requested with. The result is cast to ReminderResult.
        ReminderEditorFragment.setResultListener(this, createRequestKey, result ->
        {
            onCreateRequestCompleted((ReminderEditorFragment.ReminderResult) result);
        });

        ReminderEditorFragment.setResultListener(this, editRequestKey, result ->
        {
            onEditRequestCompleted((ReminderEditorFragment.ReminderResult) result);
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Requires the host activity to be MainActivity with a support action bar.
        MainActivity activity = (MainActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.bp_reminders_ReminderMenuItem);

        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_bell_plus_grey600_24dp);
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.actionItemColorEnabled));

        MenuItem item = menu.add(R.string.bp_reminders_ReminderMenuItem_AddActionText);
        item.setIcon(drawable);
        item.setOnMenuItemClickListener(this::onAddReminderClicked);
        // The action always stays in the action bar, and its text is shown too when there is room.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the checkbox state so that onCreate can restore it.
        outState.putBoolean(SHOW_ALL_KEY, showAllProfiles);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        Context context = inflater.getContext();

        // The list is kept in a field because refreshReminders rebuilds it later, while the
        // options form is only needed here.
        this.reminderList = new ThemedForm(context);
        ThemedForm optionsForm = new ThemedForm(context);

        optionsForm.addSeparator(DividerElement.DividerStyle.MediumColored);
        // The id 123 reaches the listener as componentId, which onShowAllProfilesChanged does not
        // use.
        optionsForm.addCheck(123)
                .setLabelResource(R.string.bp_reminders_ShowAllProfilesCheckbox)
                .setChecked(this.showAllProfiles)
                .setListener(this::onShowAllProfilesChanged);

        View listView = this.reminderList.getView();
        View optionsView = optionsForm.getView();

        // With weight 1 the list takes the vertical space left over after the wrap-content options
        // form.
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
        listViewParams.weight = 1.0f;
        listView.setLayoutParams(listViewParams);

        LinearLayout.LayoutParams optionsViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        optionsView.setLayoutParams(optionsViewParams);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        layout.addView(listView);
        layout.addView(optionsView);

        // Runs only after reminderList is assigned, because refreshReminders returns early while
        // it is null.
        refreshReminders(context);

        // The check runs every time the content view is built, and below API 33 nothing is
        // requested.
        if (NotificationPermissions.isPermissionRequired() && !NotificationPermissions.areNotificationsEnabled(context))
        {
            Log.i("reminder", "Permission is needed");

            // When the system asks for a rationale, a dialog is shown first, and its OK button
            // launches the same request as the else branch.
            if (NotificationPermissions.shouldShowRationale(this.requireActivity()))
            {
                Log.i("reminder", "Asking for permission");
                showPermissionRationale(context);
            } else
            {
                Log.i("reminder", "Permission required and no need a rationale");
                this.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else
        {
            Log.i("reminder", "Permission not required or already granted");
        }

        return layout;
    }



    /**
     * Reloads the reminders and reuses the existing rows, growing or shrinking the form to exactly
     * two children per reminder before binding each item to its row. Nothing happens when the
     * fragment is detached, when there is no context, or before the content view exists. Any
     * exception is reported and logged, and rows handled before the failure keep their new state.
     */
    private void refreshReminders(Context context)
    {
        if (isDetached() || (context == null) || (this.reminderList == null))
        {
            return;
        }

        try
        {
            // A null profile loads reminders from all profiles; otherwise only the current
            // profile's reminders are loaded.
            ReminderItem[] items = RemindersManager.loadReminders(getActivity(), this.showAllProfiles ? null : Profile.getCurrent());

            // Each reminder takes two rows: its view and a divider.
            int itemCount = 2 * items.length;
            // Example: 3 items need 6 children. With 8 present the last two are removed; with 2
            // present, two view-and-divider pairs are appended.
            while (this.reminderList.getChildCount() > itemCount)
            {
                this.reminderList.removeAt(this.reminderList.getChildCount() - 1);
            }
            while (this.reminderList.getChildCount() < itemCount)
            {
                this.reminderList.addView(new ReminderItemView(context));
                this.reminderList.addSeparator(DividerElement.DividerStyle.SmallGray);
            }

            for (int i = 0; i < items.length; i++)
            {
                ReminderItem item = items[i];
                // Row views sit at the even indices 0, 2, 4 and dividers at the odd ones, so index
                // 2*i holds item i's view.
                ReminderItemView view = (ReminderItemView) this.reminderList.getChildAt(2 * i).getView();
                view.bind(context, item, this.showAllProfiles);
                // Listeners are set again on every refresh because a reused row may now show a
                // different item.
                view.setOnClickListener(v -> onReminderClicked(item, v));
                view.setOnReminderEnableChanged((reminderItem, enabled) -> setReminderEnabled(reminderItem, enabled));
            }
        } catch (Exception e)
        {
            ErrorReporter.report("Failed updating reminders", e);
            Log.d("Error", "Unable to update reminders");
        }
    }


    private void onShowAllProfilesChanged(int componentId, boolean value, boolean userChange)
    {
        // Only changes flagged as user changes update the filter and reload the list.
        if (userChange)
        {
            this.showAllProfiles = value;
            refreshReminders(getActivity());
        }
    }

    private boolean onAddReminderClicked(MenuItem item)
    {
        // Passing null opens the editor for a new reminder under the create key.
        ReminderEditorFragment.show(this, createRequestKey, null);
        return true;
    }

    private void onReminderClicked(ReminderItem item, View view)
    {
        ReminderEditorFragment.show(this, editRequestKey, item);
    }

    private void onCreateRequestCompleted(ReminderEditorFragment.ReminderResult result)
    {
        Log.d("reminders", "Request_create completed");
        ReminderItem item = result.reminder;
        // A new reminder is enabled only if it has at least one day set.
        item.setEnabled(item.hasAnyDay());
        RemindersManager.saveReminder(getActivity(), item);
        refreshReminders(getActivity());
    }

    private void onEditRequestCompleted(ReminderEditorFragment.ReminderResult result)
    {
        Log.d("reminders", "Request_edit completed");
        // A deleted reminder is removed. Otherwise the edited reminder is saved with its enabled
        // flag reset from hasAnyDay, so a reminder that was switched off but has days comes back
        // enabled.
        if (result.deleted)
        {
            RemindersManager.deleteReminder(getActivity(), result.reminder);
            refreshReminders(getActivity());
        } else
        {
            result.reminder.setEnabled(result.reminder.hasAnyDay());
            RemindersManager.saveReminder(getActivity(), result.reminder);
            refreshReminders(getActivity());
        }
    }

    /**
     * Saves the toggle without refreshing the list.
     */
    private void setReminderEnabled(ReminderItem item, boolean enabled)
    {
        item.setEnabled(enabled);
        RemindersManager.saveReminder(getActivity(), item);
    }


    private void showPermissionRationale(Context context)
    {
        // The API 33 check is repeated here, so below that level no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {

            new MaterialAlertDialogBuilder(context,
                    com.google.android.material.R.style.MaterialAlertDialog_Material3)
                    .setTitle(R.string.bp_reminders_ReminderMenuItem)
                    .setMessage("Notification permission is required to show reminders")
                    .setPositiveButton("Ok", this::onRationalePositive)
                    .show();

        }
    }

    private void onRationalePositive(DialogInterface dialog, int which)
    {
        this.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }


    /**
     * Shows why reminders cannot notify, and turns the part of the message matching the link
     * string into a clickable span that opens the app's settings. If the link text is not found,
     * the message is shown without a link.
     */
    private void showNotificationsDisabledDialog(Context context)
    {
        String text = getString(R.string.reminders_disabled_notifications_message);

        SpannableString ss = new SpannableString(text);

        String linkText = getString(R.string.reminders_disabled_notifications_message_link);
        if (text.contains(linkText))
        {
            // Only the first occurrence of the link text becomes clickable.
            int i = text.indexOf(linkText);

            ss.setSpan(createSettingsLinkSpan(), i, i + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        Dialog dialog = new MaterialAlertDialogBuilder(context,
                com.google.android.material.R.style.MaterialAlertDialog_Material3)
                .setTitle("Permission Required")
                .setMessage(ss)
                .setPositiveButton("Ok", this::onDismissClicked)
                .show();

        TextView messageText = dialog.findViewById(android.R.id.message);
        // The message view is looked up after show(), once the dialog's views exist, and
        // LinkMovementMethod is what lets the ClickableSpan react to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void onDismissClicked(DialogInterface dialog, int which)
    {
        // OK calls the fragment's dismiss(), not only the dialog's.
        dismiss();
    }

    private ClickableSpan createSettingsLinkSpan()
    {
        return new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Log.i("reminder", "Going to device's settings");
                // Opens this app's details page in the system settings.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", widget.getContext().getPackageName(), null);
                intent.setData(uri);
                widget.getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                // Keeps the default link colour from the draw state but removes the underline.
                ds.setUnderlineText(false);
            }
        };
    }


    private static final String SHOW_ALL_KEY = "bp.reminders.showAllProfiles";

    private boolean showAllProfiles = false;
    private ThemedForm reminderList;


    /**
     * Created as a field initializer, so registration happens while the fragment is being
     * constructed, before it starts, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted ->
            {
                onPermissionResult(isGranted);
            }
    );


    private void onPermissionResult(Boolean isGranted)
    {
        // A grant is only logged; a refusal opens the dialog with the settings link.
        if (isGranted)
        {
            Log.i("reminder", "Permission granted");
        } else
        {
            Log.i("reminder", "Permission rejected");
            showNotificationsDisabledDialog(requireContext());
        }
    }

    /**
     * Both keys are prefixed with the class name so they stay distinct from other fragment result
     * keys.
     */
    private static final String createRequestKey = RemindersNavigator.class.getName() + ":createRequestKey";
    private static final String editRequestKey = RemindersNavigator.class.getName() + ":editRequestKey";

}
