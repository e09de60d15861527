/*
 * Lists the visible profiles as radio rows, each with a settings action, plus an add button at the
 * end, and rebuilds the whole form after each change. Choosing a row activates and saves that
 * profile; the settings action does the same and then starts the profile settings activity. Adding
 * asks for a name in a text dialog, whose result arrives through the listener set up in onCreate
 * under REQUEST_NEW_NAME.
 */
package profiles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentManager;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.profiles.preferences.ProfileSettingsActivity;

import app.dialogs.TextEditBuilder;
import app.dialogs.TextEditDialog;
import app.forms.ActionButton;
import app.forms.ThemedForm;
import app.forms.ViewWrapper;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.profile.Profile;
import app.profile.ProfileManager;

/**
 * The list of profiles: the current one is marked; choose one to switch to it, add one, or open a profile's settings.
 */
public class ProfileNavigator extends BaseFragment {

    /**
     * Key for the name dialog's result, made unique by the class name.
     */
    private static final String REQUEST_NEW_NAME = ProfileNavigator.class.getName() + ":requestNewName";

    private ThemedForm profileList;

    public static void open(FragmentManager fragmentManager, BaseFragment host, int titleRes) {
        Bundle arguments = new Bundle();
        arguments.putInt("profiles.ProfileNavigator:title", titleRes);
        ProfileNavigator navigator = new ProfileNavigator();
        navigator.setArguments(arguments);
        navigator.showFragment(DialogStyle.STANDARD, host);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on each creation, so a name entered before the fragment is recreated still
        // arrives.
        TextEditDialog.listenForText(this, REQUEST_NEW_NAME, name -> onNameEntered((String) name));
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // The title comes from the resource id stored by open.
        setTitleRes(requireArguments().getInt("profiles.ProfileNavigator:title"));
        profileList = new ThemedForm(inflater.getContext());
        refreshProfiles();
        return profileList.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // the settings may have renamed or deleted a profile
        refreshProfiles();
    }

    private void refreshProfiles() {
        Context context = profileList.getContext();
        // Read before clearing, so the check mark follows whichever profile is current now.
        int currentId = Profile.getCurrent().getProfileId();
        profileList.clear();
        for (Profile profile : ProfileManager.getVisibleProfiles()) {
            RadioButton row = new RadioButton(context);
            row.setText(profile.getName());
            row.setChecked(profile.getProfileId() == currentId);
            row.setOnClickListener(v -> onProfileClicked(profile));
            // The settings action gets the profile id as its action id.
            profileList.addWrapper(new ViewWrapper(context, row))
                    .addAction(profile.getProfileId(), R.drawable.bp_tile_settins, ActionButton.ActionSide.RIGHT, actionId -> onSettingsClicked(profile))
                    .setContentDescription(context.getString(R.string.lib_menu_settings));
        }
        Button addButton = new Button(context);
        addButton.setText(R.string.profiles_add_profile);
        addButton.setOnClickListener(v -> onAddClicked());
        profileList.addView(addButton);
    }

    private void onProfileClicked(Profile profile) {
        ProfileManager.activateProfile(profile.getProfileId());
        // Saved at once so the switch is kept; the list then redraws to move the check mark.
        ProfileManager.saveChanges(requireActivity());
        refreshProfiles();
    }

    private void onSettingsClicked(Profile profile) {
        // The profile becomes current before its settings open.
        onProfileClicked(profile);
        ProfileSettingsActivity.start(requireActivity(), ProfileSettingsActivity.SettingsType.PROFILE);
    }

    private void onAddClicked() {
        // Names must be 1 to 20 characters long and pass the profile-name validator.
        TextEditDialog.newBuilder(this, REQUEST_NEW_NAME)
                .setLimits(1, 20)
                .setValidator(TextEditBuilder.ValidatorType.PROFILE_NAME)
                .setTitle(R.string.profiles_add_profile)
                .withSetCancel()
                .build();
    }

    private void onNameEntered(String name) {
        // The list is rebuilt to show the new profile.
        ProfileManager.addProfile(requireActivity(), name);
        refreshProfiles();
    }
}
