package app.profile;

import app.dialogs.TextValidator;

/** A profile name must not be empty, nor the name of another profile. */
public class ProfileNameValidator implements TextValidator {

    // the name the dialog started with (renaming keeps it), null when adding a profile
    private final String unchangedName;

    public ProfileNameValidator(String unchangedName) {
        this.unchangedName = unchangedName;
    }

    @Override
    public boolean validate(String text) {
        String name = text.trim();
        if (name.isEmpty()) {
            return false;
        }
        return name.equalsIgnoreCase(unchangedName) || !ProfileManager.hasProfileNamed(name);
    }
}
